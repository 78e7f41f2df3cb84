/*
 * Shows a fixed QR code on an ImageView, encoding it into a bitmap once on first use and reusing
 * that bitmap for later calls.
 */
package com.velvilin.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object VelviLinInfoQr {
    private val bitmap: Bitmap by lazy {
        val width = 384
        val height = 384
        val matrix = QRCodeWriter().encode("https://info.example/", BarcodeFormat.QR_CODE, width, height)
        val pixels = IntArray(width * height)
        for (index in pixels.indices) {
            // Pixels are row-major, so index 385 maps to column 1, row 1 of the 384-wide matrix.
            pixels[index] = if (matrix.get(index % width, index / width)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    fun show(target: ImageView) {
        target.setImageBitmap(bitmap)
        target.visibility = View.VISIBLE
    }
}
