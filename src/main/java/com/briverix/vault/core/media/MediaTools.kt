package com.briverix.vault.core.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import androidx.exifinterface.media.ExifInterface
import com.briverix.vault.core.io.VaultBlobInputStream
import com.briverix.vault.core.io.VaultBlobSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * Декодирование картинок и миниатюры для сетки вложений.
 *
 *  Миниатюра — JPEG, у которого короткая сторона не больше [THUMBNAIL_EDGE]:
 *  плитка сетки квадратная и обрезает картинку по короткой стороне.
 *  Большие картинки читаются сразу уменьшенными через `inSampleSize`, затем
 *  доводятся до точного размера и разворачиваются по EXIF-ориентации.
 *  Всё, что не декодируется, даёт `null`.
 */
object MediaTools {
    /** Short side of a thumbnail, in pixels; a grid tile is about a third of the screen width. */
    private const val THUMBNAIL_EDGE = 320
    private const val THUMBNAIL_QUALITY = 80

    /** Миниатюра из закодированной картинки (JPEG, PNG, WebP, HEIF…) в памяти. */
    fun thumbnailFromImage(image: ByteArray): ByteArray? {
        val bitmap = decodeSampled(shortSide = true, limit = THUMBNAIL_EDGE) {
            ByteArrayInputStream(image)
        } ?: return null
        return encodeThumbnail(bitmap)
    }

    /** Миниатюра из первого опорного кадра видеофайла. */
    fun thumbnailFromVideo(video: File): ByteArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(video.absolutePath)
            // The retriever applies the track's rotation to the frame it returns.
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            encodeThumbnail(
                fitted(frame, shortSide = true, limit = THUMBNAIL_EDGE, orientation = ExifInterface.ORIENTATION_NORMAL),
            )
        } catch (e: RuntimeException) {
            // setDataSource and getFrameAtTime throw for files the platform cannot parse.
            null
        } finally {
            retriever.release()
        }
    }

    /**
     * Картинка из зашифрованного блоба, длинная сторона не больше [maxDimension].
     * Источник закрывается здесь же, и вместе с ним стирается расшифрованный чанк.
     */
    fun decodeImage(source: VaultBlobSource, maxDimension: Int): Bitmap? = source.use {
        // Each pass reads from position 0 through its own stream. The streams are left unclosed,
        // because closing one would close the shared source before the next pass.
        decodeSampled(shortSide = false, limit = maxDimension) { VaultBlobInputStream(source) }
    }

    /**
     * Decodes the image that [open] streams (opened once per pass: bounds, pixels, EXIF), reduced
     * so that its short or long side is at most [limit], and turned upright.
     */
    private fun decodeSampled(shortSide: Boolean, limit: Int, open: () -> InputStream): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(open(), null, bounds)
        // A stream that is not an image leaves the bounds at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val side = if (shortSide) minOf(bounds.outWidth, bounds.outHeight)
        else maxOf(bounds.outWidth, bounds.outHeight)
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(side, limit) }
        val bitmap = BitmapFactory.decodeStream(open(), null, options) ?: return null
        return fitted(bitmap, shortSide, limit, readOrientation(open))
    }

    /**
     * The largest power of two that still keeps [side] at or above [limit], so the decoder does
     * the coarse reduction and [fitted] only a small exact one. For a side of 4000 and a limit of
     * 320 this is 8 (500 pixels).
     */
    private fun sampleSize(side: Int, limit: Int): Int {
        var sample = 1
        while (side / (sample * 2) >= limit) sample *= 2
        return sample
    }

    /** Scales [bitmap] so the measured side is at most [limit] and applies the EXIF [orientation]. */
    private fun fitted(bitmap: Bitmap, shortSide: Boolean, limit: Int, orientation: Int): Bitmap {
        val side = if (shortSide) minOf(bitmap.width, bitmap.height) else maxOf(bitmap.width, bitmap.height)
        val matrix = Matrix()
        if (side > limit) {
            val scale = limit.toFloat() / side
            matrix.postScale(scale, scale)
        }
        // Matrix.postRotate turns clockwise on screen coordinates, as the EXIF values mean.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
        }
        if (matrix.isIdentity) return bitmap
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (result !== bitmap) bitmap.recycle()
        return result
    }

    /** EXIF orientation of the stream; formats without EXIF count as upright. */
    private fun readOrientation(open: () -> InputStream): Int =
        runCatching {
            ExifInterface(open()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    private fun encodeThumbnail(bitmap: Bitmap): ByteArray? {
        val out = ByteArrayOutputStream()
        val written = bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, out)
        bitmap.recycle()
        return if (written) out.toByteArray() else null
    }
}
