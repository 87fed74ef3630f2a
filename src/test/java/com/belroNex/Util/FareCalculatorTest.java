package com.belroNex.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.belroNexActivityImpl;
import com.belroNex.Util.Devices.Connection.ConnectionService;
import com.belroNex.Util.Meter.belroNexMeterManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * The software meter's fare rules: tariff bands (distance and hackney), waiting (idle time below
 * the speed limit, entered waiting minutes), extras and surcharges, and rounding. Movement comes
 * from a distance provider as the GPS one reports it; no app is started.
 */
@RunWith(RobolectricTestRunner.class)
public class FareCalculatorTest {

    private static final double MILE = 1609.344;

    /** A distance source the test moves by hand, as the GPS provider reports movements. */
    static class Road extends DistanceProvider {
        void move(double metres, float speed) {
            setMovment((float) metres, speed, null);
        }

        @Override public void destroy() { }
        @Override public boolean isMoving() { return false; }
        @Override public boolean isAvailable() { return true; }
        @Override public void loadState(JSONObject state) { }
        @Override public void saveState(JSONObject state) { }
        @Override public ConnectionService getConnectionService() { return null; }
        @Override public void clearConncetionService() { }
    }

    private final Road road = new Road();
    private belroNexActivity activity;
    private FareCalculator meter;

    @Before
    public void setUp() throws Exception {
        // no app runs: no service, no pushed meter, miles and the default (ceiling) rounding
        ReflectionHelpers.setStaticField(belroNexActivity.class, "mService", null);
        PushedConfig.clearInstance();
        belroNexMeterManager.clearInstance();
        company("{}");
        activity = Robolectric.buildActivity(belroNexActivityImpl.class).get();
    }

    @After
    public void tearDown() {
        if (meter != null) meter.destroy();
    }

    @Test
    public void distanceTariffChargesEachBandAtItsRateOverTheMinimums() throws Exception {
        start(tariff("DISTANCE", 3.5, 0, band(0, 1, 2.00, 3.5) + "," + band(1, 100, 1.50, 0)), "{}");
        // nothing travelled: the first band's minimum
        assertFare(3.50);
        assertEquals(1, meter.getCurrentBand());

        // 0.6 mile: 1.20 in the first band, still under its minimum
        road.move(0.6 * MILE, 20);
        awaitMetres(0.6 * MILE);
        assertFare(3.50);

        // 1.5 miles: the first band's minimum 3.50, then 0.5 mile at 1.50
        road.move(0.9 * MILE, 20);
        assertFare(4.25);
        assertEquals(2, meter.getCurrentBand());
        assertEquals(1.5, meter.getDistance(), 0.001);
    }

    @Test
    public void hackneyTariffCarriesOnFromTheBandReachedAndHonoursTheTariffMinimum() throws Exception {
        // hackney bands end at a distance or at a maximum price, here well above the fare
        String bands = band(0, 1, 2.00, 0).replace("}", ",\"max_price\":50}") + "," + band(1, 100, 1.50, 0).replace("}", ",\"max_price\":50}");
        start(tariff("HACKNEY", 3.0, 0, bands), "{}");
        assertFare(3.00);

        // the same 2.4 miles in three movements: 1 mile at 2.00, then 1.4 miles at 1.50
        road.move(0.5 * MILE, 20);
        awaitMetres(0.5 * MILE);
        road.move(0.9 * MILE, 20);
        awaitMetres(1.4 * MILE);
        road.move(1.0 * MILE, 20);
        assertFare(4.10);
        assertEquals(2, meter.getCurrentBand());
    }

    @Test
    public void aHackneyPlusFaresPercentageDiscountIsTakenOnce() throws Exception {
        String bands = band(0, 100, 2.00, 0).replace("}", ",\"max_price\":50}");
        start(tariff("HACKNEYPLUS", 3.0, 0, bands), "{}", "{}", "{\"discount_price\":10}");
        road.move(2 * MILE, 20);
        assertFare(4.00);
        // 10% off the 4.00 fare
        assertEquals(3.60, meter.getTotalPrice(), 0.001);
    }

    @Test
    public void standingBelowTheSpeedLimitIsChargedPerTimeUnitAndEnteredWaitingPerMinute() throws Exception {
        // waiting counts below 36,000 m/h (10 m/s), 0.10 a second in the first band
        String band = "{\"distance_from\":0,\"distance_to\":160934,\"price_rate_per_metre\":" + (2.00 / MILE)
                + ",\"minimum_price\":3.5,\"price_rate_per_time\":0.10}";
        start(tariff("DISTANCE", 3.5, 0, band).replace("{\"type\"", "{\"speed_limit\":36000,\"time_rounding\":1,\"type\""),
                "{\"wait_time_price\":0.40}");
        // 3 minutes of waiting entered by the driver at 0.40 a minute
        meter.setWaitTime(3);
        assertEquals(3, meter.getFinalWaitTime());
        assertEquals(1.20, meter.getWaitPrice(), 0.001);

        // 2.5 s standing or crawling after moving off: 2 whole seconds at 0.10, and the 5 m crawled
        // count as distance but are not charged
        road.move(100, 20);
        awaitMetres(100);
        road.move(0, 0);
        Thread.sleep(2500);
        road.move(5, 1);
        road.move(0, 20);
        awaitMetres(105);
        assertEquals(100 / MILE, meter.getChargedDistance(), 0.0005);
        assertTrue(until(() -> Math.abs(meter.getWaitPrice() - 1.40) < 0.001, 2000));
        assertEquals(1.40, meter.getWaitPrice(), 0.001);
        assertEquals(3.50, meter.getPrice(), 0.001);
        assertEquals(4.90, meter.getTotalPrice(), 0.001);
    }

    @Test
    public void startChargeSurchargesViasAndDriverExtrasAddToTheFare() throws Exception {
        String tariff = tariff("DISTANCE", 3.5, 0, band(0, 100, 2.00, 3.5))
                .replace("{\"type\"", "{\"extra_price\":0.5,\"via_price\":0.25,\"min_extra\":1.0,"
                        + "\"extras\":[{\"title\":\"Airport\",\"price\":2.0,\"cost\":2.0}],\"type\"");
        start(tariff, "{}", "{\"vias\":2}");
        // 3.50 minimum + 0.50 start charge + 2 vias at 0.25 + the 2.00 airport surcharge
        assertFare(6.50);
        // the driver's extras start at the tariff's minimum extra and come on top
        assertEquals(1.00, meter.getExtras(), 0.001);
        assertEquals(7.50, meter.getTotalPrice(), 0.001);
        meter.setExtras(2.5);
        assertEquals(9.00, meter.getTotalPrice(), 0.001);
    }

    @Test
    public void roundingFollowsTheCompanyRoundingTypeAndMayLeaveTheMinimumAside() throws Exception {
        String bands = band(0, 1, 2.00, 3.5) + "," + band(1, 100, 1.50, 0);
        double[] expected = { 4.40, 4.20, 4.20 }; // ceiling, round, floor of 4.25 to 0.20
        for (int type = 0; type < 3; type++) {
            company("{\"rounding_type\":" + type + "}");
            start(tariff("DISTANCE", 3.5, 0.20, bands), "{}");
            road.move(1.5 * MILE, 20);
            assertFare(expected[type]);
            meter.destroy();
        }

        // rounding after the minimum: 3.50 set aside, the 0.75 above it rounded up to 0.80
        company("{}");
        start(tariff("DISTANCE", 3.5, 0.20, bands).replace("{\"type\"", "{\"rounding_after_min\":1,\"type\""), "{}");
        road.move(1.5 * MILE, 20);
        assertFare(4.30);
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static void company(String extra) throws Exception {
        JSONObject config = new JSONObject("{\"distance_units\":\"MI\",\"currency\":\"GBP\",\"booking\":{}}");
        JSONObject more = new JSONObject(extra);
        for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, more.get(key));
        }
        ClientConfig.getInstance().fromJSONObject(config);
    }

    /** A band from/to in miles at a price a mile, sent per metre as the server does. */
    private static String band(double fromMiles, double toMiles, double pricePerMile, double minimum) {
        return "{\"distance_from\":" + Math.round(fromMiles * MILE) + ",\"distance_to\":" + Math.round(toMiles * MILE)
                + ",\"price_rate_per_metre\":" + (pricePerMile / MILE) + ",\"cost_rate_per_metre\":" + (pricePerMile / MILE)
                + ",\"minimum_price\":" + minimum + ",\"minimum_cost\":" + minimum + "}";
    }

    private static String tariff(String type, double minimum, double rounding, String bands) {
        return "{\"type\":\"" + type + "\",\"ref\":\"T9\",\"min_price\":" + minimum + ",\"min_cost\":" + minimum
                + ",\"rounding\":" + rounding + ",\"mileagebands\":[" + bands + "]}";
    }

    private void start(String tariff, String config) throws Exception {
        start(tariff, config, "{}");
    }

    private void start(String tariff, String config, String data) throws Exception {
        start(tariff, config, data, "{}");
    }

    /** A street hire after pickup on this tariff, with the meter started. */
    private void start(String tariff, String config, String data, String payment) throws Exception {
        JSONObject bookingConfig = new JSONObject(config).put("meter_enabled", 1);
        Booking booking = new Booking();
        booking.fromJSONObject(new JSONObject().put("id", 1).put("status", "DROPPINGOFF").put("payment_type", "CASH")
                .put("config", bookingConfig).put("data", new JSONObject(data))
                .put("payment", new JSONObject(payment).put("id", 2).put("tariff", new JSONObject(tariff))));
        meter = new FareCalculator(true, road, activity);
        meter.Start(booking);
        meter.StartJob();
    }

    private void awaitMetres(double metres) throws Exception {
        assertTrue(until(() -> Math.abs(meter.getMeters() - (int) metres) <= 1, 2000));
    }

    private void assertFare(double fare) throws Exception {
        until(() -> Math.abs(meter.getPrice() - fare) < 0.001, 2000);
        assertEquals(fare, meter.getPrice(), 0.001);
    }

    private static boolean until(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }
}
