package com.pridavo.sdk.business.down

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM entry of the downlink: data messages (`_e`, `_d`, `_v`) go to [DownEvent.onMessage], a new
 * token to [DownEvent.onNewToken]. Declared in the manifest with the action
 * `com.google.firebase.MESSAGING_EVENT`.
 */
class DownMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        DownEvent.onMessage(message.data)
    }

    override fun onNewToken(token: String) {
        DownEvent.onNewToken(token)
    }
}
