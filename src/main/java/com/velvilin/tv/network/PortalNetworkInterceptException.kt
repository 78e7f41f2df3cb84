/*
 * A plain IOException carrying only a message, so IOException handlers also catch it.
 */
package com.velvilin.tv.network

import java.io.IOException

class PortalNetworkInterceptException(message: String) : IOException(message)
