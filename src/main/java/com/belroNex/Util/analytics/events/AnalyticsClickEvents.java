/*
 * Holds the event names logged for button clicks. AppAnalytics passes them to event, or to
 * screenView for ARRIVED and ACTIVE_BOOKING_OPTIONS_CLICKED, and each string is the name Firebase
 * records.
 */
package com.belroNex.Util.analytics.events;

public final class AnalyticsClickEvents {

    public static final String BUSY = "BUSY";
    public static final String ACCEPT_JOB = "ACCEPT_JOB";
    public static final String DECLINE_JOB = "DECLINE_JOB";
    public static final String BACK = "BACK";
    public static final String AVAILABLE = "AVAILABLE";
    public static final String INFO_CLICKED="INFO";
    public static final String ARRIVED_CLICKED = "ARRIVED";
    public static final String ACTIVE_BOOKING_OPTIONS_CLICKED = "ACTIVE_BOOKING_OPTIONS_CLICKED";
    private AnalyticsClickEvents(){
    }
}
