// Stand-in for Firebase Cloud Messaging, a Google service that cannot be reached here: only the
// members the app calls. It keeps the subscribed topics and answers with completed Tasks of the
// real play-services-tasks package; nothing is sent and no push message ever arrives.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val subscribed = mutableSetOf<String>()

    /** The topics this app instance is subscribed to. */
    val topics: Set<String> get() = subscribed

    /** This installation's registration token, made once. */
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribed.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        subscribed.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
