/*
 * Cancels the wrapped OkHttp call whenever it is invoked, ignoring the throwable.
 */
package com.velvilin.tv

import okhttp3.Call

internal class LiveEpgJsonCallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        call.cancel()
    }
}
