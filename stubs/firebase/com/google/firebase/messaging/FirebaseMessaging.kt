/*
 * Stand-in for Firebase Cloud Messaging: firebase-messaging is not served here and its service
 * can't be reached. It hands out a device token that it makes itself, keeps it until deleteToken,
 * and delivers no messages. Task comes from the real play-services-tasks.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var current: String? = null

    val token: Task<String>
        get() = synchronized(this) { Tasks.forResult(current ?: "stub-" + UUID.randomUUID().also { current = "stub-$it" }) }

    fun deleteToken(): Task<Void> {
        synchronized(this) { current = null }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        /**
         * Needs no FirebaseApp; Firebase throws if none initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
