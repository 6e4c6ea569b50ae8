/*
 * Keeps app settings in a preferences DataStore: server base URL, auth token, the new-order
 * notification flag, and the FCM registration flag and token. Each getter reads the first snapshot
 * of the data flow, and each setter runs a single edit. The base URL getter passes the stored
 * value through migrateBaseUrl and writes it back when that changed it.
 */
package ru.dornevel.doska.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class Store(private val context: Context) {

    companion object {
        const val DEFAULT_BASE_URL = "https://board.example"

        /** Устаревшие адреса сервера (сырой IP:порт). */
        private val LEGACY_BASE_URLS = setOf(
            "http://203.0.113.10:8080",
            "https://203.0.113.10:8080",
            "http://203.0.113.10",
            "203.0.113.10:8080",
        )

        /** Нормализация адреса: пустой или устаревший заменяется дефолтом. */
        fun migrateBaseUrl(raw: String?): String {
            val n = raw?.trim()?.trimEnd('/')
            if (n.isNullOrBlank()) return DEFAULT_BASE_URL
            // The match is exact, so a legacy address with different letter case or an extra path
            // is returned unchanged.
            if (n in LEGACY_BASE_URLS) return DEFAULT_BASE_URL
            return n
        }
    }

    private val urlKey = stringPreferencesKey("base_url")
    private val tokenKey = stringPreferencesKey("token")
    private val notifyNewOrdersKey = booleanPreferencesKey("notify_new_orders")
    private val fcmRegisteredKey = booleanPreferencesKey("fcm_registered")
    private val fcmTokenKey = stringPreferencesKey("fcm_token")

    /**
     * Если сохранён устаревший IP или пустое значение — заменяем на текущий дефолт;
     * пробелы и слэш в конце убираем. Кастомный домен сохраняем.
     * Изменённое значение записывается обратно.
     */
    suspend fun baseUrl(): String {
        val prefs = context.dataStore.data.first()
        val raw = prefs[urlKey]
        val norm = migrateBaseUrl(raw)
        // Writes back only when a value was stored and differs. A missing key returns the default
        // without saving it.
        if (raw != null && raw != norm) {
            context.dataStore.edit { it[urlKey] = norm }
        }
        return norm
    }
    suspend fun token(): String? = context.dataStore.data.first()[tokenKey]
    /**
     * Notifications count as enabled until set, while fcmRegistered counts as false.
     */
    suspend fun notifyNewOrders(): Boolean = context.dataStore.data.first()[notifyNewOrdersKey] ?: true
    suspend fun fcmRegistered(): Boolean = context.dataStore.data.first()[fcmRegisteredKey] ?: false
    suspend fun fcmToken(): String? = context.dataStore.data.first()[fcmTokenKey]

    /**
     * Stored as given. The next baseUrl() call normalizes it and rewrites it.
     */
    suspend fun setBaseUrl(value: String) { context.dataStore.edit { it[urlKey] = value } }
    suspend fun setToken(value: String?) {
        // Null removes the key, so token() then returns null.
        context.dataStore.edit { if (value == null) it.remove(tokenKey) else it[tokenKey] = value }
    }
    suspend fun setNotifyNewOrders(enabled: Boolean) {
        context.dataStore.edit { it[notifyNewOrdersKey] = enabled }
    }
    suspend fun setFcmRegistered(value: Boolean) {
        context.dataStore.edit { it[fcmRegisteredKey] = value }
    }
    suspend fun setFcmToken(value: String?) {
        context.dataStore.edit {
            // A blank value also removes the key instead of being stored.
            if (!value.isNullOrBlank()) it[fcmTokenKey] = value else it.remove(fcmTokenKey)
        }
    }
}
