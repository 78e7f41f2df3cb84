/*
 * Lets the keyboard's Done action submit the dialog by clicking its positive button, so the same
 * password check runs.
 */
package com.velvilin.tv

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

internal class LiveProtectionEditorActionListener(
    private val dialog: AlertDialog
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done is consumed; returning false leaves other actions to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            return true
        }
        return false
    }
}
