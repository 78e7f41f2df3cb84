/*
 * Generates the QR bitmap for a URL on the IO dispatcher, at a size of dp(220).
 */
package com.velvilin.tv

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Settings2Activity.portalQrBitmap(qrUrl: String): Bitmap =
    withContext(Dispatchers.IO) { QrCodeBitmapGenerator.generate(qrUrl, dp(220)) }
