/*
 * Cancel-button listener for the live protection dialog that finishes the pending check with
 * false, sharing its resolved flag and continuation with the dialog's other listeners.
 */
package com.velvilin.tv

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class LiveProtectionCancelClickListener(
    private val resolved: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        finishLiveProtectionDialog(resolved, continuation, false)
    }
}
