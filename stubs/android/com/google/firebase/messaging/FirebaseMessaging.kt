// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, a Google
// service that can't be reached here). The token request fails as on a phone without Google's
// service, unless the device turned push on; then it answers a token made from this install's id.
package com.google.firebase.messaging

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() {
            if (!pushEnabled) return Task(null, IOException("SERVICE_NOT_AVAILABLE"))
            val file = File(ActivityThread.currentApplication().filesDir, "firebase_installation_id")
            if (!file.exists()) file.writeText(UUID.randomUUID().toString())
            return Task("fcm-" + file.readText(), null)
        }

    companion object {
        private val instance = FirebaseMessaging()

        /** Set by the device stand-in when it starts with push on. */
        @Volatile
        @JvmStatic
        var pushEnabled = false

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
