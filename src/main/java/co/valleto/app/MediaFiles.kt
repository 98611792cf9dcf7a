package co.valleto.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloaded attachments and documents live in the app's cache (media/ and documents/) and are
 * shared with viewer apps through the FileProvider "<package>.files".
 */
object MediaFiles {
    private val trustedHosts = setOf(URI(Api.ENDPOINT).host, "www.gifts.example")
    private val client by lazy {
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(65, TimeUnit.SECONDS).build()
    }

    /** Only plain HTTPS URLs on the app's own hosts, with no user info or explicit port. */
    fun trusted(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host in trustedHosts && uri.userInfo == null && uri.port == -1
    }.getOrDefault(false)

    /**
     * Downloads a chat message's attachment: internal chats through internal_media, others through
     * message_media with the chat's business fields. The file is named after the message.
     */
    suspend fun attachment(context: Context, model: AppModel, conversation: Conversation, message: Message): File {
        val (bytes, _) = if (conversation.internal) {
            model.api.media("internal_media", conversation.fields().merged(obj("messageID" to message.id)))
        } else {
            model.api.media("message_media", model.businessFields(obj("messageID" to message.id)))
        }
        return write(context, "media", "${message.id}-${message.fileName}", bytes)
    }

    /**
     * Downloads a document from a trusted URL into the cache under the given name. Pointed at
     * another endpoint (valleto.endpoint, for runs and tests), it fetches the same path from there.
     */
    suspend fun document(context: Context, url: String, name: String): File {
        if (!trusted(url)) throw ApiFailure(403, "El documento no proviene de una direccion permitida.")
        val source = if (Api.endpoint == Api.ENDPOINT) url else URI(url).let { URI(Api.endpoint).resolve(it.rawPath + (it.rawQuery?.let { query -> "?$query" } ?: "")).toString() }
        val bytes = executeHttp(client, Request.Builder().url(source).get().build()) { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, "No fue posible descargar el documento (${response.code}).")
            response.body?.bytes() ?: throw ApiFailure(502, "Respuesta vacia de S4.")
        }
        return write(context, "documents", name, bytes)
    }

    private suspend fun write(context: Context, folder: String, name: String, bytes: ByteArray): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, folder).apply { mkdirs() }
        // Path separators and other odd characters from the server never leave the folder.
        File(directory, name.replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.').ifBlank { "archivo" }).apply { writeBytes(bytes) }
    }

    /** Opens the file in another app, chosen by the user, with read access to its content URI. */
    fun view(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "Abrir con").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Looks for a QR code in an image, or in the first two pages of a PDF. Returns its text, or
     * null when none is found.
     */
    suspend fun scan(file: File): String? = withContext(Dispatchers.Default) {
        val pdf = file.inputStream().use { input -> ByteArray(5).let { head -> input.read(head) == 5 && String(head, Charsets.US_ASCII) == "%PDF-" } }
        if (!pdf) return@withContext BitmapFactory.decodeFile(file.path)?.let(::decode)
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                (0 until minOf(2, renderer.pageCount)).firstNotNullOfOrNull { index ->
                    renderer.openPage(index).use { page ->
                        // Rendered at twice the page's point size so small codes keep enough pixels.
                        val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        decode(bitmap)
                    }
                }
            }
        }
    }

    private fun decode(bitmap: Bitmap): String? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
        return try {
            MultiFormatReader().decode(image, hints).text
        } catch (_: NotFoundException) {
            null
        }
    }

    /** Deletes every cached attachment and document. */
    fun clear(context: Context) {
        File(context.cacheDir, "media").deleteRecursively()
        File(context.cacheDir, "documents").deleteRecursively()
    }
}
