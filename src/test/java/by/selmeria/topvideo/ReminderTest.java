/*
 * Robolectric tests of the daily reminder. One test arms it through Utils.setNotificationAlarm and
 * fires it by hand to inspect the notification that results. The other sends the boot broadcast
 * twice and counts the alarms that are left. Both tests read the test application and the shadow
 * of its AlarmManager from the fields.
 */
package by.selmeria.topvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import by.selmeria.topvideo.racing.R;
import by.selmeria.utils.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so this alarm list starts empty in every
     * test.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void alarmPostsNotificationSevenThatOpensHome() {
        Utils.setNotificationAlarm(app);
        // fireAlarm sends the scheduled PendingIntent at once instead of waiting a day of fake
        // time. idle then runs the receiver, whose delivery goes through the main looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // Notifications are looked up by id, so the reminder must be posted with id 7.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        ShadowNotification shown = shadowOf(notification);
        assertEquals(app.getString(R.string.app_name), shown.getContentTitle());
        // Any of the three fixed messages passes, so the check does not depend on which one is
        // shown.
        assertTrue(Arrays.asList("It's review of new racing-game. Watch it! ", "It's a new racing-game review. Rate it!",
                "New review of racing game is in app's chronics!").contains(shown.getContentText().toString()));
        // Tapping the notification must start an activity, and the saved intent must name
        // HomeActivity.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootArmsTheAlarmOnceHoweverOften() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is sent twice so that an arming that added an alarm, rather than replacing
        // it, would leave two.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so no receiver has run until idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
