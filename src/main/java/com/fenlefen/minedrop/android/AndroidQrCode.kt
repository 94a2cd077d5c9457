/*
 * Turns a text payload into a black-and-white QR bitmap and reads QR text back from one 8-bit
 * luminance plane. decodePlane checks sizes, copies the crop rectangle out of the strided buffer
 * into a packed byte array, then decodes it as is and, failing that, inverted. decode itself
 * retries each attempt with the PURE_BARCODE hint. Both directions cap payloads at
 * MAX_PAYLOAD_BYTES of UTF-8.
 */
package com.fenlefen.minedrop.android

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

internal object AndroidQrCode {
    fun encode(payload: String): Bitmap {
        require(payload.isNotBlank() && payload.encodeToByteArray().size <= MAX_PAYLOAD_BYTES)
        val matrix = QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            BITMAP_SIZE,
            BITMAP_SIZE,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 4
            ),
        )
        // Pixels are row-major: with a 480-wide matrix, index 961 maps to column 1, row 2.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    fun decodePlane(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        crop: Rect,
    ): String? {
        require(width in 1..MAX_DECODE_SIDE && height in 1..MAX_DECODE_SIDE && pixelStride in 1..4)
        require(
            crop.left >= 0 && crop.top >= 0 &&
                crop.right <= width && crop.bottom <= height &&
                !crop.isEmpty,
        )
        // Each row must hold its last sampled byte, so width 640 with pixelStride 2 needs a
        // rowStride of at least 1279; the Long math keeps this from overflowing Int.
        require(rowStride >= (width - 1L) * pixelStride + 1L)
        // A duplicate lets the copy move its position without disturbing the caller's buffer.
        val plane = buffer.duplicate()
        val origin = plane.position().toLong()
        // This is the offset of the crop's bottom-right sample, the highest index read, so
        // checking it against the limit covers every read below.
        val finalByte = origin +
            (crop.bottom - 1L) * rowStride +
            (crop.right - 1L) * pixelStride
        require(finalByte < plane.limit())
        val pixels = ByteArray(crop.width() * crop.height())
        repeat(crop.height()) { row ->
            val source = origin + (crop.top + row) * rowStride +
                crop.left.toLong() * pixelStride
            // Tightly packed rows are bulk-copied, while interleaved samples are picked one by
            // one.
            if (pixelStride == 1) {
                plane.position(source.toInt())
                plane.get(pixels, row * crop.width(), crop.width())
            } else {
                repeat(crop.width()) { column ->
                    pixels[row * crop.width() + column] =
                        plane.get((source + column.toLong() * pixelStride).toInt())
                }
            }
        }
        val source = PlanarYUVLuminanceSource(
            pixels,
            crop.width(),
            crop.height(),
            0,
            0,
            crop.width(),
            crop.height(),
            false,
        )
        // Retry with inverted luminance for light-on-dark codes.
        return decode(source) ?: decode(source.invert())
    }

    private fun decode(source: LuminanceSource): String? {
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val hints = mapOf(
            DecodeHintType.CHARACTER_SET to "UTF-8",
            DecodeHintType.TRY_HARDER to true,
        )
        // A failed plain attempt is retried with PURE_BARCODE, and a second failure yields null.
        val result: Result? = try {
            QRCodeReader().decode(bitmap, hints)
        } catch (failure: ReaderException) {
            try {
                QRCodeReader().decode(bitmap, hints + (DecodeHintType.PURE_BARCODE to true))
            } catch (retryFailure: ReaderException) {
                null
            }
        }
        // Decoded text over the same byte cap as encode is dropped as null.
        return result?.text?.takeIf { it.encodeToByteArray().size <= MAX_PAYLOAD_BYTES }
    }

    private const val BITMAP_SIZE = 480
    private const val MAX_DECODE_SIDE = 4096
    private const val MAX_PAYLOAD_BYTES = 4096
}
