/*
 * Holds one regex string, compiled by MyEditText on every highlight pass.
 */
package com.rensarix.notebook.view

data class SyntaxHighlightRule(
    var regex: String,
)
