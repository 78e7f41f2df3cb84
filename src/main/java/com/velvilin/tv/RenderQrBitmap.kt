/*
 * Draws the given URL as a QR bitmap sized from 220 dp.
 */
package com.velvilin.tv

import android.graphics.Bitmap

internal suspend fun MainActivity.renderQrBitmap(qrUrl: String): Bitmap = QrCodeBitmapGenerator.generate(qrUrl, dpToPx(220))
