/*
 * Wraps a shared OkHttp client and a Json instance that skips unknown keys around a REST backend.
 * Public methods build a path on base() and turn their body into JSON through jsonBody and toJson,
 * or into multipart data through multipart. They pass the request through send to call, which adds
 * the Bearer header, executes the request and maps failures. The reified get, post and
 * postMultipart then run the answer through decode. The client, Json and media types sit in the
 * companion, so all Api instances share them.
 */
package ru.dornevel.doska.data

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Клиент бэкенда. Every call runs on the IO dispatcher; a non-2xx answer throws ApiCallException
 * with the server's ErrorBody text (or "Ошибка <code>"), a network failure throws it with code 0.
 */
class Api(private val baseUrl: String, val token: String?) {
    /**
     * These expose the companion's shared instances, so code that builds its own requests uses the
     * same client, Json settings and JSON media type.
     */
    val http: OkHttpClient get() = sharedHttp
    val json: Json get() = sharedJson
    val media: MediaType? get() = jsonType

    /** The address without a trailing slash, so `base() + "/path"` never doubles it. */
    fun base(): String = baseUrl.trim().trimEnd('/')

    suspend inline fun <reified T> get(path: String): T = decode(send("GET", path, null))

    /**
     * A null body still sends "{}", because jsonBody swaps null for an empty map.
     */
    suspend inline fun <reified T> post(path: String, body: Any? = null): T = decode(send("POST", path, jsonBody(body)))

    /** The form with the body type spelled out: `post<Unit, Map<String, Any?>>(path, map)`. */
    suspend inline fun <reified T, B : Map<String, Any?>> post(path: String, body: B): T =
        decode(send("POST", path, jsonBody(body)))

    /** Posts where the answer is not read. */
    @JvmName("postMap")
    suspend fun post(path: String, body: Map<String, Any?>) { send("POST", path, jsonBody(body)) }

    /**
     * DeviceTokenBody is neither a Map nor an Iterable, so toJson encodes it with its own
     * serializer. The answer is read and dropped.
     */
    suspend fun post(path: String, body: DeviceTokenBody) { send("POST", path, jsonBody(body)) }

    suspend fun patch(path: String, body: Map<String, Any?>) { send("PATCH", path, jsonBody(body)) }

    suspend fun delete(path: String) { send("DELETE", path, null) }

    /**
     * This calls call directly instead of send so the body stays raw bytes. The header and error
     * mapping are the same as for text requests.
     */
    suspend fun downloadBytes(path: String): ByteArray = call(Request.Builder().url(base() + path).get()) { it.bytes() }

    suspend fun uploadOrderPhotos(orderId: String, files: List<File>) {
        send("POST", "/orders/$orderId/photos", multipart(files.map { Part("photos", it.name, it.asRequestBody(jpeg)) }))
    }

    suspend fun uploadChatPhoto(responseId: String, file: File) {
        send("POST", "/responses/$responseId/photos", multipart(listOf(Part("photo", file.name, file.asRequestBody(jpeg)))))
    }

    /**
     * The duration goes as a text form field, which multipart adds before the audio part; 65000 ms
     * is sent as "65000".
     */
    suspend fun uploadVoice(responseId: String, file: File, durationMs: Int) {
        val audio = Part("audio", file.name, file.asRequestBody("audio/mp4".toMediaType()))
        send("POST", "/responses/$responseId/voice", multipart(listOf(audio), mapOf("durationMs" to durationMs.toString())))
    }

    suspend fun uploadMarketplaceDocs(files: List<File>): IdsDto =
        decode(send("POST", "/me/marketplace-docs", multipart(files.map { Part("files", it.name, it.asRequestBody(jpeg)) })))

    suspend inline fun <reified T> postMultipart(
        path: String,
        fileField: String,
        files: List<Triple<ContentResolver, Uri, String>>,
    ): T {
        // Reading the content streams blocks, so it runs on IO. Every file is read fully into
        // memory before the request is built.
        val parts = withContext(Dispatchers.IO) {
            files.map { (resolver, uri, name) ->
                val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
                // The part's type is whatever the resolver reports for the Uri, or image/jpeg when
                // it reports none.
                Part(fileField, name, bytes.toRequestBody((resolver.getType(uri) ?: "image/jpeg").toMediaType()))
            }
        }
        return decode(send("POST", path, multipart(parts)))
    }

    class Part(val field: String, val fileName: String, val body: RequestBody)

    /**
     * Plain fields are added before file parts; FORM makes the body multipart/form-data.
     */
    @PublishedApi
    internal fun multipart(parts: List<Part>, fields: Map<String, String> = emptyMap()): RequestBody {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> b.addFormDataPart(k, v) }
        parts.forEach { b.addFormDataPart(it.field, it.fileName, it.body) }
        return b.build()
    }

    @PublishedApi
    internal fun jsonBody(body: Any?): RequestBody = json.encodeToString(JsonElement.serializer(), toJson(body ?: emptyMap<String, Any?>())).toRequestBody(media)

    /** Maps and lists are converted by hand (their values are of mixed types); the rest by its own serializer. */
    private fun toJson(v: Any?): JsonElement = when (v) {
        // Map keys go through toString, so a key 1 becomes "1". Nested maps and lists convert
        // recursively. Anything else needs a serializer for its runtime class.
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
        is Iterable<*> -> JsonArray(v.map { toJson(it) })
        else -> json.encodeToJsonElement(serializer(v.javaClass), v)
    }

    /** Sends the request and answers the response text. */
    @PublishedApi
    internal suspend fun send(method: String, path: String, body: RequestBody?): String =
        call(Request.Builder().url(base() + path).method(method, body)) { it.string() }

    /**
     * A 2xx body that does not parse as T becomes ApiCallException with UNREADABLE_ANSWER and code
     * 0. For Unit the text is never parsed, so an empty body is fine.
     */
    @PublishedApi
    internal inline fun <reified T> decode(text: String): T = try {
        if (T::class == Unit::class) Unit as T else json.decodeFromString(serializer<T>(), text)
    } catch (e: SerializationException) {
        throw ApiCallException(UNREADABLE_ANSWER, 0)
    }

    /**
     * Every request ends here. The header is added on the IO thread, and use closes the response
     * both on success and on throw.
     */
    private suspend fun <R> call(b: Request.Builder, read: (okhttp3.ResponseBody) -> R): R = withContext(Dispatchers.IO) {
        try {
            if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
            http.newCall(b.build()).execute().use { r ->
                if (!r.isSuccessful) {
                    val s = r.body.string()
                    // Any ErrorBody decode failure, such as an HTML page or empty text, falls back
                    // to the status, e.g. "Ошибка 502".
                    val msg = runCatching { json.decodeFromString(ErrorBody.serializer(), s).error }.getOrNull()
                    throw ApiCallException(msg ?: "Ошибка ${r.code}", r.code)
                }
                read(r.body)
            }
        } catch (e: ApiCallException) {
            // This is kept apart from the IOException branch below so a server error keeps its own
            // message and status code.
            throw e
        } catch (e: IOException) {
            // Connect failures, timeouts and broken reads all end here with code 0, the same code
            // decode uses for an unreadable answer.
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }

    companion object {
        /** A 2xx answer that is not the expected JSON, such as a web page at a wrong address (code 0). */
        const val UNREADABLE_ANSWER = "Служба ответила не так, как ожидалось. Проверьте, что адрес верный."
        /**
         * There is one client for the process, so its connection and thread pools are shared by
         * all Api instances.
         */
        private val sharedHttp = OkHttpClient()
        private val sharedJson = Json { ignoreUnknownKeys = true }
        private val jsonType = "application/json; charset=utf-8".toMediaType()
        private val jpeg = "image/jpeg".toMediaType()
    }
}
