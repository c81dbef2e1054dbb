package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Builds a notification from public fields, handing the work on to NotificationCompat.Builder.
 * The caller sets the small icon on {@link #notification}.
 */
public class NotificationBuilder {
    public Notification notification = new Notification();
    public int priority;
    public PendingIntent contentIntent;
    public String category;
    public NotificationCompat.Builder builder;

    public NotificationBuilder(Context context, String channelId) {
        builder = new NotificationCompat.Builder(context, channelId);
    }

    public NotificationBuilder setContentTitle(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public Notification build() {
        return builder.setSmallIcon(notification.icon)
                .setPriority(priority)
                .setContentIntent(contentIntent)
                .setCategory(category)
                .build();
    }
}
