/*
 * Turns each AnalyticsContract call into a Firebase call through the FirebaseAnalyticsContract
 * given at construction, which is the only state it holds. Screen methods and most option-click
 * methods pass a fixed name to screenView. Click methods pass an AnalyticsClickEvents name to the
 * one-argument event. Identifier methods set user properties. Device, payment and accuracy methods
 * build a map keyed by AnalyticsCustomParams and log it under a ScreenViewAnalyticsEvents name. No
 * method checks its arguments or keeps anything between calls.
 */
package com.belroNex.Util.analytics;

import com.google.android.gms.common.util.CollectionUtils;
import com.belroNex.Util.analytics.events.AnalyticsClickEvents;
import com.belroNex.Util.analytics.events.ScreenViewAnalyticsEvents;
import com.belroNex.Util.analytics.firebase.AnalyticsCustomParams;
import com.belroNex.Util.analytics.firebase.FirebaseAnalyticsContract;

import static com.belroNex.Util.analytics.firebase.AnalyticsCustomParams.*;

public class AppAnalytics implements AnalyticsContract {

    /**
     * Every method writes through this one delegate, and the class adds no buffering or state of
     * its own.
     */
    private final FirebaseAnalyticsContract firebaseAnalytics;

    /**
     * The delegate is stored as given; with AppFirebaseAnalytics as the delegate, calls become
     * Firebase logEvent and setUserProperty calls.
     */
    public AppAnalytics(FirebaseAnalyticsContract crashReporting) {
        firebaseAnalytics = crashReporting;
    }

    @Override
    public void reportDeviceVersions(String androidVersion, String appBuildVersion, String company) {
        // The event name comes from the enum's getValue, so the logged name is "APP_VERSIONS"; the
        // map keys become bundle keys through the enum's toString.
        firebaseAnalytics.event(AnalyticsCustomParams.APP_VERSIONS.getValue(), CollectionUtils.mapOf(
                ANDROID_VERSION, androidVersion,
                APP_BUILD_VERSION, appBuildVersion,
                COMPANY, company));

        // Setting the same three values as user properties attaches them to later events as well,
        // not only to this one.
        firebaseAnalytics.setUserParameter(ANDROID_VERSION.getValue(), androidVersion);
        firebaseAnalytics.setUserParameter(APP_BUILD_VERSION.getValue(), appBuildVersion);
        firebaseAnalytics.setUserParameter(COMPANY.getValue(), company);
    }

    @Override
    public void loginScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.LOGIN);
    }

    @Override
    public void bidsScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.BIDS);
    }

    @Override
    public void baseScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.BASE);
    }

    @Override
    public void bookingScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.BOOKING);
    }

    @Override
    public void zonesScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.ZONES);
    }

    @Override
    public void homeScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.HOME);
    }

    @Override
    public void homeMenuScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.HOME_SCREEN_OPTIONS);
    }

    @Override
    public void proximityScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.PROXIMITY);
    }

    @Override
    public void distanceScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.DISTANCE);
    }

    @Override
    public void upcomingScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.UPCOMING);
    }

    @Override
    public void myJobsScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.MYJOBS);
    }

    @Override
    public void nextDayScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.NEXTDAY);
    }

    @Override
    public void activeBookingScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.ACTIVE_BOOKING);
    }

    @Override
    public void bidFullscreenScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.BID_FULLSCREEN);
    }

    @Override
    public void panicScreenView() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.PANIC);
    }

    @Override
    public void sendBusyEvent() {
        // Click events carry no parameters; the one-argument event sends an empty bundle.
        firebaseAnalytics.event(AnalyticsClickEvents.BUSY);
    }

    @Override
    public void acceptJobEvent() {
        firebaseAnalytics.event(AnalyticsClickEvents.ACCEPT_JOB);
    }

    @Override
    public void declineJobEvent() {
        firebaseAnalytics.event(AnalyticsClickEvents.DECLINE_JOB);
    }

    @Override
    public void sendBackClickedEvent() {
        firebaseAnalytics.event(AnalyticsClickEvents.BACK);
    }

    @Override
    public void sendAvailableEvent() {
        firebaseAnalytics.event(AnalyticsClickEvents.AVAILABLE);
    }

    @Override
    public void infoClickedEvent() {
        firebaseAnalytics.event(AnalyticsClickEvents.INFO_CLICKED);
    }

    @Override
    public void arrivedClickedEvent() {
        // Logged through screenView rather than event, which in AppFirebaseAnalytics still calls
        // logEvent, here under the name "ARRIVED" with no parameter bundle.
        firebaseAnalytics.screenView(AnalyticsClickEvents.ARRIVED_CLICKED);
    }

    @Override
    public void mapOptionClickedEvent() {
        // This method and the other option-click methods below, except
        // activeBookingOptionsClickedEvent, log a ScreenViewAnalyticsEvents name through
        // screenView with no parameters, e.g. "MAP" here.
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.MAP);
    }

    @Override
    public void ticketOptionClickedEvent() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.TICKET);
    }

    @Override
    public void handbookOptionClickedEvent() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.HANDBOOK);
    }

    @Override
    public void manualOptionClickedEvent() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.MANUAL);
    }

    @Override
    public void earningsOptionClickedEvent() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.EARNINGS);
    }

    @Override
    public void activeBookingOptionsClickedEvent() {
        firebaseAnalytics.screenView(AnalyticsClickEvents.ACTIVE_BOOKING_OPTIONS_CLICKED);
    }

    @Override
    public void destinationRequestOptionClickedEvent() {
        firebaseAnalytics.screenView(ScreenViewAnalyticsEvents.DESTINATION_REQUEST);
    }

    @Override
    public void reportDriverId(String driverId) {
        // User properties stay attached in Firebase until they are set again, so this value labels
        // every later event.
        firebaseAnalytics.setUserParameter(DRIVER_ID.getValue(), driverId);
    }

    @Override
    public void reportCompanyId(String companyId) {
        firebaseAnalytics.setUserParameter(COMPANY_ID.getValue(), companyId);
    }

    @Override
    public void reportVehicleNumber(String vehicleNumber) {
        firebaseAnalytics.setUserParameter(VEHICLE_ID.getValue(), vehicleNumber);
    }

    @Override
    public void reportBookingId(String bookingId) {
        // The event reuses the name "BOOKING" that bookingScreenView logs, so the two are told
        // apart only by whether a BOOKING_ID parameter is present.
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.BOOKING, CollectionUtils.mapOf(BOOKING_ID, bookingId));
        firebaseAnalytics.setUserParameter(BOOKING_ID.getValue(), bookingId);
    }

    @Override
    public void meterConnectedEvent(String meterName) {
        // All four device methods log under "DEVICE_CONNECTED". Which of METER_NAME, PIM_NAME,
        // MERCHANT_NAME or PAYMENT_DEVICE_NAME is present tells which kind of device was reported.
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.DEVICE_CONNECTED, CollectionUtils.mapOf(METER_NAME, meterName));
    }

    @Override
    public void pimConnectedEvent(String pimName) {
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.DEVICE_CONNECTED, CollectionUtils.mapOf(PIM_NAME, pimName));
    }

    @Override
    public void merchantDeviceNameEvent(String merchantName) {
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.DEVICE_CONNECTED, CollectionUtils.mapOf(MERCHANT_NAME, merchantName));
    }

    @Override
    public void paymentDeviceNameEvent(String deviceName) {
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.DEVICE_CONNECTED, CollectionUtils.mapOf(PAYMENT_DEVICE_NAME, deviceName));
    }

    @Override
    public void paymentDevicePaymentEvent(String deviceName, String status, String amount, String ref, String schema) {
        // A null ref is replaced by an empty string before it enters the map; the other four
        // values are passed as given, so the amount stays in whatever text form the caller chose.
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.DEVICE_PAYMENT, CollectionUtils.mapOf(PAYMENT_DEVICE_NAME, deviceName,
                PAYMENT_DEVICE_STATUS, status,
                PAYMENT_DEVICE_AMOUNT, amount,
                PAYMENT_DEVICE_REF, (ref == null) ? "" : ref,
                PAYMENT_DEVICE_SCHEMA, schema
                ));
    }

    @Override
    public void zoneAccuracy(int zoneId, String zoneName, double accuracy) {
        // Numbers are turned into text because the map holds strings: zone 7 with accuracy 12.5
        // becomes ZONE_ID "7" and ACCURACY "12.5".
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.ACCURACY_ZONE, CollectionUtils.mapOf(
                ZONE_ID, Integer.toString(zoneId),
                ZONE_NAME, zoneName,
                ACCURACY, Double.toString(accuracy)
        ));
    }

    @Override
    public void shiftAccuracy(double accuracy) {
        // Carries only the accuracy, formatted the same way as in zoneAccuracy, e.g. 3.0 becomes
        // "3.0".
        firebaseAnalytics.event(ScreenViewAnalyticsEvents.ACCURACY_SHIFT, CollectionUtils.mapOf(
                ACCURACY, Double.toString(accuracy)
        ));
    }

}
