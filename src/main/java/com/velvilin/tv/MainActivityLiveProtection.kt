package com.velvilin.tv

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resumes the password prompt's caller with result; only the first of unlock, cancel and dismiss
 * counts (dismissing after an unlock must not turn it into a refusal).
 */
internal fun finishLiveProtectionDialog(
    resolved: Ref.BooleanRef,
    continuation: CancellableContinuation<Boolean>,
    result: Boolean
) {
    if (resolved.element) return
    resolved.element = true
    if (continuation.isActive) continuation.resume(result)
}

/** Protected and not yet opened with the password this session. */
internal fun MainActivity.isLiveLocked(category: LiveCategory): Boolean =
    category.isProtected && category.id !in liveUnlockedIds

/** A protected channel stays locked unless it, or a category it is in, was opened. */
internal fun MainActivity.isLiveLocked(channel: LiveChannel): Boolean =
    channel.isProtected && channel.id !in liveUnlockedIds && channel.categoryIds.none { it in liveUnlockedIds }

internal suspend fun MainActivity.unlockLiveCategory(category: LiveCategory): Boolean =
    !isLiveLocked(category) ||
        unlockLive(category.id, getString(R.string.live_parental_prompt_category, category.title), category.title, liveParentalPassword)

internal suspend fun MainActivity.unlockLiveChannel(channel: LiveChannel): Boolean =
    !isLiveLocked(channel) || unlockLive(
        channel.id,
        getString(R.string.live_parental_prompt_channel, channel.title),
        channel.title,
        channel.protectionPassword.ifBlank { liveParentalPassword }
    )

/**
 * Asks for the portal's parental password; the right one opens id for this session. Without a
 * password from the portal nothing can be opened.
 */
private suspend fun MainActivity.unlockLive(id: String, prompt: String, title: String, expectedPassword: String): Boolean {
    if (expectedPassword.isBlank()) {
        updateStatus(getString(R.string.live_parental_missing_password), isError = true)
        return false
    }
    val unlocked = requestLiveParentalPassword(prompt, expectedPassword)
    if (unlocked) liveUnlockedIds += id else updateStatus(getString(R.string.live_parental_locked_status, title), isError = true)
    return unlocked
}

/**
 * The password dialog: true once the right password is entered, false when it is cancelled or
 * dismissed; a blank or wrong entry keeps it open with the reason under the field.
 */
private suspend fun MainActivity.requestLiveParentalPassword(prompt: String, expectedPassword: String): Boolean =
    suspendCancellableCoroutine { continuation ->
        val resolved = Ref.BooleanRef()
        val input = EditText(this).apply {
            hint = getString(R.string.live_parental_password_hint)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
            isSingleLine = true
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.live_parental_dialog_title)
            .setMessage(prompt)
            .setView(input)
            .setPositiveButton(R.string.live_parental_unlock_button, null)
            .setNegativeButton(android.R.string.cancel, LiveProtectionCancelClickListener(resolved, continuation))
            .create()
        dialog.setOnDismissListener(LiveProtectionDismissListener(resolved, continuation))
        input.setOnEditorActionListener(LiveProtectionEditorActionListener(dialog))
        dialog.show()
        // Set after show: the builder's listener would close the dialog on a wrong password too.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            LiveProtectionPasswordClickListener(input, this, expectedPassword, dialog, resolved, continuation)
        )
        continuation.invokeOnCancellation(DismissDialogOnCancel(dialog))
    }
