/*
 * Names the parameter keys and user-property names sent with analytics events. Each constant wraps
 * the string Firebase sees, and getValue and toString both return it. AppFirebaseAnalytics builds
 * bundle keys from toString, so changing either method changes the recorded keys.
 */
package com.belroNex.Util.analytics.firebase;

public enum AnalyticsCustomParams {
    ERROR("Error"),
    SCREEN("Screen"),
    APP_VERSIONS("APP_VERSIONS"),
    ANDROID_VERSION("ANDROID_VERSION"),
    APP_BUILD_VERSION("APP_BUILD_VERSION"),
    COMPANY("COMPANY"),
    DRIVER_ID("DRIVER_ID"),
    DEVICE_TYPE("DEVICE_TYPE"),
    BOOKING_ID("BOOKING_ID"),
    COMPANY_ID("COMPANY_ID"),
    VEHICLE_ID("VEHICLE_ID"),
    PIM_NAME("PIM_NAME"),
    METER_NAME("METER_NAME"),
    PAYMENT_DEVICE_NAME("PAYMENT_DEVICE_NAME"),
    MERCHANT_NAME("MERCHANT_NAME"),
    PAYMENT_DEVICE_STATUS("PAYMENT_DEVICE_STATUS"),
    PAYMENT_DEVICE_AMOUNT("PAYMENT_DEVICE_AMOUNT"),
    PAYMENT_DEVICE_REF("PAYMENT_DEVICE_REF"),
    PAYMENT_DEVICE_SCHEMA("PAYMENT_DEVICE_SCHEMA"),
    ZONE_ID("ZONE_ID"),
    ZONE_NAME("ZONE_NAME"),
    ACCURACY("ACCURACY");

    private final String value;

    /**
     * Most values match the constant name; ERROR and SCREEN use "Error" and "Screen".
     */
    AnalyticsCustomParams(String screen) {
        this.value = screen;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
