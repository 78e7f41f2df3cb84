/*
 * Finishes the live protection check with false whenever the dialog closes; a correct password
 * finishes with true before dismissing, so this call comes second.
 */
package com.velvilin.tv

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class LiveProtectionDismissListener(
    private val resolved: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        finishLiveProtectionDialog(resolved, continuation, false)
    }
}
