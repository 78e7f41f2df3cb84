/*
 * Positive-button handler for the live protection dialog that compares trimmed input with the
 * trimmed expected password, finishing with true on a match and otherwise keeping the dialog open
 * with an error.
 */
package com.velvilin.tv

import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class LiveProtectionPasswordClickListener(
    private val input: EditText,
    private val activity: MainActivity,
    private val expectedPassword: String,
    private val dialog: AlertDialog,
    private val resolved: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val entered = input.text?.toString().orEmpty().trim()
        // Blank input only shows an error; the continuation stays pending.
        if (entered.isBlank()) {
            input.error = activity.getString(R.string.live_parental_password_blank)
            return
        }
        if (entered == expectedPassword.trim()) {
            finishLiveProtectionDialog(resolved, continuation, true)
            dialog.dismiss()
            return
        }
        // A wrong password clears the field and leaves the continuation pending for another try.
        input.text?.clear()
        input.error = activity.getString(R.string.live_parental_password_invalid)
    }
}
