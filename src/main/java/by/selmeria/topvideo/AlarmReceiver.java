/*
 * Posts a notification whenever a broadcast reaches this receiver. It picks one of three fixed
 * texts at random and builds a max-priority, auto-cancelling notification that opens HomeActivity
 * when tapped. Default sound and vibration are added before it is posted. The id is a constant, so
 * each new post replaces the one already shown instead of stacking.
 */
package by.selmeria.topvideo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import by.selmeria.topvideo.racing.R;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Pool of notification texts; the random index is bounded by the array length, so entries can
     * be added or removed with no other change.
     */
    private static final String[] messages = new String[] {
            "It's review of new racing-game. Watch it! ",
            "It's a new racing-game review. Rate it!",
            "New review of racing game is in app's chronics!"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Alarm triggered");
        Random r = new Random();
        // nextInt(3) returns 0, 1 or 2; for example, 1 selects the second text.
        String message = messages[r.nextInt(messages.length)];

        // Used both as the PendingIntent request code and as the notification id, so a repeat
        // notify with it updates the existing notification.
        final int id = 7;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setTicker(message)
                        .setContentText(message)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setAutoCancel(true);
        Intent resultIntent = new Intent(context, HomeActivity.class);
        // FLAG_CANCEL_CURRENT cancels a matching PendingIntent for this request code before
        // creating the new one.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        id,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        // Big-text style lets a long message expand instead of being cut to one line.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        mBuilder.setStyle(bigStyle);
        Notification n = mBuilder.build();
        // OR-ing into defaults after build adds sound and vibration while keeping any defaults the
        // builder already set.
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, n);
    }
}
