/*
 * Performs one authenticated request against the admin API on the IO dispatcher and decodes the
 * reply as a nullable AdminUserDetail. The caller supplies the path, the method and an optional
 * body. Non-success statuses become ApiCallException with the server's error text, or a generic
 * text with the status.
 */
package ru.dornevel.doska.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.AdminUserDetail
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import java.io.IOException

/**
 * Загружает профиль пользователя для админки. Ошибка соединения превращается
 * в ApiCallException с кодом 0.
 */
internal suspend fun getAdminUserDetail(
    api: Api, path: String, method: String, body: String?,
): AdminUserDetail? = withContext(Dispatchers.IO) {
    val j = api.json
    val builder = Request.Builder().url(api.base() + path)
        .apply {
            val t = api.token
            if (!t.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
        }
    // Only the exact string "POST" sends a body, for example "post" falls back to GET. A POST with
    // a null body sends "{}".
    if (method == "POST") builder.post((body ?: "{}").toRequestBody(api.media)) else builder.get()
    try {
        api.http.newCall(builder.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                val msg = runCatching { j.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${r.code}", r.code)
            }
            // The nullable serializer lets a literal JSON null return null. A malformed or empty
            // body throws a serialization error that is not wrapped here.
            j.decodeFromString(AdminUserDetail.serializer().nullable, text)
        }
    } catch (e: ApiCallException) {
        // Keeps the HTTP status and message from the branch above instead of recasting them as a
        // connection failure.
        throw e
    } catch (e: IOException) {
        throw ApiCallException(
            "Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0,
        )
    }
}
