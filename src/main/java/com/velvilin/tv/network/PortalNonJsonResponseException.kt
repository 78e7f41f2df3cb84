/*
 * Wraps a JSONException as an IOException whose message names the failing action.
 */
package com.velvilin.tv.network

import java.io.IOException
import org.json.JSONException

internal class PortalNonJsonResponseException(
    action: String,
    cause: JSONException
) : IOException("$action failed: server returned non-JSON data", cause)
