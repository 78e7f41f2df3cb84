/*
 * Callback taking an optional cause that closes the dialog if still showing; the cause is ignored.
 */
package com.velvilin.tv

import androidx.appcompat.app.AlertDialog

internal class DismissDialogOnCancel(
    private val dialog: AlertDialog
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
