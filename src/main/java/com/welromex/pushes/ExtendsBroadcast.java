/*
 * Shows one notification picked at random each time the broadcast arrives.
 */
package com.welromex.pushes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExtendsBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Notification notifications = new Notification(context);

        notifications.showNotification();
    }
}
