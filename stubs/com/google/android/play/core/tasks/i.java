package com.google.android.play.core.tasks;

/**
 * Stand-in for the Play Core library's task result holder (the served versions lack what PdfHelpers calls).
 * PdfHelpers.createTask only creates a fresh, empty one.
 */
public class i<ResultT> {
}
