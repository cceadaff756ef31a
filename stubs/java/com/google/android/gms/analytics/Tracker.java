// Stand-in for Google Analytics, which no registry here serves: it prints the hits it is given and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        System.out.println("Analytics stand-in, not sent: " + trackingId + " screen \"" + screenName + "\" " + hit);
    }
}
