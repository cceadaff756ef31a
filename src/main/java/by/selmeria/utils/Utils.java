/*
 * Two static helpers: one arms the repeating broadcast to AlarmReceiver, the other parses an
 * HttpResponse body as a JSON object and never throws.
 */
package by.selmeria.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import by.selmeria.topvideo.AlarmReceiver;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Utils {

    /**
     * Arms the daily reminder, first firing one day from now. The fixed request code and
     * FLAG_UPDATE_CURRENT make each call replace the alarm instead of adding another.
     */
    public static void setNotificationAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC counts wall-clock time and does not wake the device, so a reminder that falls due
        // during sleep is delivered at the next wake. An inexact repeat lets the system batch it
        // with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * The body read as UTF-8 and parsed; an empty object when there is no body or it is not a JSON
     * object, so that callers looking for their fields get a JSONException.
     */
    public static JSONObject getJSONObjectFromHttpResponse(HttpResponse response) {
        try {
            // A null response, which RequestGet returns when it can't connect, throws
            // NullPointerException here. That exception is caught below like a parse error and
            // also yields an empty object.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
