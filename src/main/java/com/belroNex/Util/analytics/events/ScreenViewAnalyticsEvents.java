/*
 * Holds the names logged for screen views, and also for the booking, device, payment and accuracy
 * events that AppAnalytics sends with parameters. Each string is the exact event name Firebase
 * records, so changing a value changes the name the data is recorded under, while renaming only
 * the constant does not.
 */
package com.belroNex.Util.analytics.events;

public final class ScreenViewAnalyticsEvents {

    public static final String BASE = "BASE";
    public static final String LOGIN = "LOGIN";
    public static final String ZONES = "ZONES";
    public static final String BIDS = "BIDS";
    public static final String BOOKING = "BOOKING";
    public static final String HOME = "HOME";
    public static final String HOME_SCREEN_OPTIONS = "HOME_SCREEN_OPTIONS";
    public static final String PROXIMITY = "PROXIMITY";
    public static final String DISTANCE = "DISTANCE";
    public static final String UPCOMING = "UPCOMING";
    /**
     * The value has an underscore that the constant name lacks, and so does NEXTDAY below; the
     * recorded names are "MY_JOBS" and "NEXT_DAY".
     */
    public static final String MYJOBS = "MY_JOBS";
    public static final String NEXTDAY= "NEXT_DAY";
    public static final String ACTIVE_BOOKING = "ACTIVE_BOOKING";
    public static final String BID_FULLSCREEN = "BID_FULLSCREEN";
    public static final String PANIC = "PANIC";
    public static final String POB = "POB";
    public static final String MAP = "MAP";
    public static final String TICKET = "TICKET";
    public static final String HANDBOOK = "HANDBOOK";
    public static final String MANUAL = "MANUAL";
    public static final String EARNINGS = "EARNINGS";
    public static final String DESTINATION_REQUEST = "DESTINATION_REQUEST";
    public static final String DEVICE_CONNECTED = "DEVICE_CONNECTED";
    public static final String DEVICE_PAYMENT = "DEVICE_PAYMENT";
    public static final String ACCURACY_ZONE = "ACCURACY_ZONE";
    public static final String ACCURACY_SHIFT = "ACCURACY_SHIFT";

    private ScreenViewAnalyticsEvents(){
    }
}
