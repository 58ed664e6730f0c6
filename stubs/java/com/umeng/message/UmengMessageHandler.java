/*
 * Stand-in for Umeng push's message handler: by default a notification message is shown as a
 * notification with the message's text.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public void dealWithNotificationMessage(Context context, UMessage msg) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentText(msg.text)
                .build();
        manager.notify(String.valueOf(msg.text).hashCode(), notification);
    }
}
