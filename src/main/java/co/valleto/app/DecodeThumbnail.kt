package co.valleto.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes thumbnail image bytes into a [Bitmap].
 *
 * @return the decoded bitmap, or null if the data could not be decoded
 */
internal fun decodeThumbnail(data: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)
