/*
 * Declares every analytics call the app makes: screen views, button and menu clicks, identifiers
 * for the driver, company, vehicle and booking, connected meter, PIM and payment devices, card
 * payments, and location accuracy. AppAnalytics implements it by forwarding to
 * FirebaseAnalyticsContract, so callers never touch Firebase directly.
 */
package com.belroNex.Util.analytics;

public interface AnalyticsContract {

    void baseScreenView();

    void loginScreenView();

    void zonesScreenView();

    void bidsScreenView();

    void bookingScreenView();

    void homeScreenView();

    void homeMenuScreenView();

    void proximityScreenView();

    void distanceScreenView();

    void upcomingScreenView();

    void myJobsScreenView();

    void nextDayScreenView();

    void activeBookingScreenView();

    void bidFullscreenScreenView();

    void panicScreenView();

    void sendBusyEvent();

    void acceptJobEvent();

    void declineJobEvent();

    void sendBackClickedEvent();

    void sendAvailableEvent();

    void infoClickedEvent();

    void arrivedClickedEvent();

    void mapOptionClickedEvent();

    void ticketOptionClickedEvent();

    void handbookOptionClickedEvent();

    void manualOptionClickedEvent();

    void earningsOptionClickedEvent();

    void activeBookingOptionsClickedEvent();

    void destinationRequestOptionClickedEvent();

    /**
     * Implementations log these three values as one event and also store each one as a user
     * property.
     */
    void reportDeviceVersions(String androidVersion, String appBuildVersion, String company);

    void reportDriverId(String driverId);

    void reportCompanyId(String companyId);

    void reportVehicleNumber(String vehicleNumber);

    void reportBookingId(String bookingId);

    void pimConnectedEvent(String pimName);

    void meterConnectedEvent(String meterName);

    void merchantDeviceNameEvent(String merchantName);

    void paymentDeviceNameEvent(String deviceName);

    void paymentDevicePaymentEvent(String deviceName, String status, String amount, String ref, String schema);

    /**
     * Numeric arguments are turned into text by the implementation, since every parameter value is
     * sent as a string.
     */
    void zoneAccuracy(int zoneId, String zoneName, double accuracy);

    void shiftAccuracy(double accuracy);

}
