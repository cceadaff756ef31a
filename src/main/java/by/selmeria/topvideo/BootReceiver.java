/*
 * Calls Utils.setNotificationAlarm on every broadcast it receives, without reading the intent's
 * action or extras.
 */
package by.selmeria.topvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import by.selmeria.utils.Utils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.setNotificationAlarm(context);
    }

}
