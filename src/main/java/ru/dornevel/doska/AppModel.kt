/*
 * Keeps app-wide session state as Compose-observable properties backed by a persistent Store: the
 * server address, the auth token, the current profile and the boot status. On creation it loads
 * the saved address and token, fetches the profile if a token exists, and only then clears the
 * booting flag. Sign-in, profile replacement and logout change the in-memory state at once and
 * hand saving and the FCM and watch-service syncing to coroutines on the view model scope. The
 * profile fetch turns HTTP, network and parsing failures into ApiCallException; a 401 ends the
 * session, and any other failure becomes bootError.
 */
package ru.dornevel.doska

import android.app.Application
import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable

import java.io.IOException

import okhttp3.Request

import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.Me
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.notify.FcmRegistrar
import ru.dornevel.doska.notify.WatchController

/** Общее состояние приложения: аккаунт, токен, адрес сервера. */
class AppModel(app: Application) : AndroidViewModel(app) {
    private val store = Store(app)
    private val appContext: Context = app.applicationContext

    /**
     * The setters are private, so these values change only through the methods below.
     */
    var baseUrl by mutableStateOf(Store.DEFAULT_BASE_URL)
        private set
    var token by mutableStateOf<String?>(null)
        private set
    var me by mutableStateOf<Me?>(null)
        private set
    var booting by mutableStateOf(true)
        private set
    var bootError by mutableStateOf<String?>(null)
        private set

    /**
     * The token must be read before reloadMe, because api() takes it from the property. booting
     * turns false only after the reload finishes, so the UI waits for the profile or an error.
     */
    init {
        viewModelScope.launch {
            baseUrl = store.baseUrl()
            token = store.token()
            if (token != null) reloadMe()
            booting = false
        }
    }

    /**
     * A new client is built on each call from the current baseUrl and token, so a change to either
     * applies to the next request.
     */
    fun api(): Api = Api(baseUrl, token)

    fun updateBase(value: String) {
        // The value is trimmed before it is saved, so the store and the state hold the same
        // string.
        baseUrl = value.trim()
        viewModelScope.launch { store.setBaseUrl(baseUrl) }
    }

    /** Успешный вход: сохранить токен и синхронизировать FCM и сервис наблюдения. */
    fun onAuth(result: AuthResult) {
        // The fields are set synchronously, so the UI shows the signed-in state before the token
        // is saved and the services are synced.
        token = result.token
        me = result.user
        bootError = null
        viewModelScope.launch {
            store.setToken(result.token)
            FcmRegistrar.sync(appContext)
            WatchController.sync(appContext)
        }
    }

    /** Подставить свежий профиль и синхронизировать фоновые сервисы. */
    fun replaceMe(value: Me) {
        me = value
        syncWatch()
    }

    /** Перезагрузить данные профиля. */
    fun refresh() {
        if (token != null) {
            viewModelScope.launch { reloadMe() }
        }
    }

    /** Синхронизировать FCM и сервис наблюдения с текущим состоянием. */
    fun syncWatch() {
        if (token == null) return
        viewModelScope.launch {
            FcmRegistrar.sync(appContext)
            WatchController.sync(appContext)
        }
    }

    fun logout() {
        token = null
        me = null
        bootError = null
        viewModelScope.launch {
            FcmRegistrar.clear(appContext)
            store.setToken(null)
            WatchController.stop(appContext)
        }
    }

    private suspend fun reloadMe() {
        try {
            val api = api()
            // The blocking call runs on the IO dispatcher. The serializer is nullable, so a body
            // of null yields me = null without an error.
            me = withContext(Dispatchers.IO) {
                try {
                    val builder = Request.Builder().url(api.base() + "/me")
                    if (!api.token.isNullOrBlank()) {
                        builder.header("Authorization", "Bearer " + api.token)
                    }
                    builder.get()
                    api.http.newCall(builder.build()).execute().use { response ->
                        val text = response.body?.string() ?: ""
                        if (!response.isSuccessful) {
                            // Текст ошибки из тела ответа, если его удалось разобрать
                            val message = runCatching {
                                api.json.decodeFromString(ErrorBody.serializer(), text).error
                            }.getOrNull()
                            throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                        }
                        api.json.decodeFromString(Me.serializer().nullable, text)
                    }
                } catch (e: ApiCallException) {
                    // The exception is rethrown unchanged so its HTTP status code reaches the
                    // outer handler.
                    throw e
                } catch (e: IOException) {
                    // Code 0 means there was no HTTP status, so the outer handler only sets
                    // bootError and keeps the session.
                    throw ApiCallException(
                        "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                        0
                    )
                } catch (e: SerializationException) {
                    // A page that is not a profile (a wrong address) is an error like any other.
                    throw ApiCallException(Api.UNREADABLE_ANSWER, 0)
                }
            }
            // On success, a stale error is cleared and FCM is synced.
            bootError = null
            FcmRegistrar.sync(appContext)
        } catch (e: ApiCallException) {
            // Only a 401 removes the token, both in memory and in the store. Other codes keep the
            // token, so refresh() can retry.
            if (e.code == 401) {
                // сессия истекла
                token = null
                me = null
                store.setToken(null)
            } else {
                bootError = e.message
            }
        }
    }
}
