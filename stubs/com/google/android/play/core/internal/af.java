package com.google.android.play.core.internal;

import android.util.Log;

import java.util.Locale;

/**
 * Stand-in for the Play Core library's internal logger (the served versions lack what PdfHelpers calls).
 * Only the member PdfHelpers.createTask calls: c(message, args) logs the formatted message.
 */
public class af {

    public int c(String message, Object... args) {
        return Log.i("PlayCore", args.length == 0 ? message : String.format(Locale.US, message, args));
    }
}
