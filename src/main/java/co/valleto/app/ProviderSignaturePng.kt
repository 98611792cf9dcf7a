package co.valleto.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.ByteArrayOutputStream

/**
 * Draws the signature strokes (canvas pixel coordinates) in black on a white picture of the
 * canvas size and returns it as a PNG data URI ("data:image/png;base64,..."), the form sent as
 * the signature. A stroke of one point is drawn as a dot; an empty canvas size gives a 1x1 picture.
 */
fun signaturePng(strokes: List<List<Offset>>, size: IntSize): String {
    val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = (bitmap.width / 120f).coerceAtLeast(3f)
    }
    strokes.filter { it.isNotEmpty() }.forEach { stroke ->
        if (stroke.size == 1) {
            canvas.drawPoint(stroke[0].x, stroke[0].y, paint)
        } else {
            val path = Path()
            path.moveTo(stroke[0].x, stroke[0].y)
            stroke.drop(1).forEach { path.lineTo(it.x, it.y) }
            canvas.drawPath(path, paint)
        }
    }
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    bitmap.recycle()
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
