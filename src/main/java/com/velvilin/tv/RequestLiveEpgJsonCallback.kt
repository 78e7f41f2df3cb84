/*
 * Bridges an asynchronous OkHttp call to a coroutine suspended on a JSONObject. Transport failures
 * resume it with the IOException, while responses are checked for success and parsed into the
 * result.
 */
package com.velvilin.tv

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class RequestLiveEpgJsonCallback(
    private val continuation: CancellableContinuation<JSONObject>,
    private val action: String,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        continuation.resumeWith(runCatching {
            // Closing the response through use happens on every path, including when the status
            // check throws.
            response.use {
                if (!it.isSuccessful) {
                    // Any status outside 200 to 299 fails with the action name and code, e.g.
                    // "<action> failed: HTTP 404".
                    throw IOException("$action failed: HTTP ${it.code}")
                }
                // A missing body becomes an empty string, which JSONObject rejects with a
                // JSONException that runCatching delivers as a failure.
                JSONObject(it.body?.string().orEmpty())
            }
        })
    }
}
