package com.dorvetia.main.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import unnamed.PushNotifier;
import unnamed.DorvetiaApi;

/**
 * Messaging service that forwards new tokens to DorvetiaApi and shows only the "message" entry of
 * each push payload.
 */
public class SmartPushReceiver extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        DorvetiaApi.INSTANCE.sendGcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        new JSONObject(data).toString();
        try {
            // A payload without a "message" key passes null to PushNotifier.show.
            PushNotifier.show(data.get("message"));
        } catch (Exception e) {
            // a push that cannot be shown is ignored
        }
    }

}
