package com.belroNex.Util.Meter;

import static org.junit.Assert.assertEquals;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexDriverPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

/**
 * The meter seal's calibration: the factor is the distance driven over one measured unit, and
 * once saved it turns the distance and speed the OBD provider reports into true ones, except while
 * a calibration run is measuring.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterCalibrationTest {

    @After
    public void tearDown() {
        MeterCalibration.setCalibrating(false);
        belroNexDriverPreference.clearInstance();
        ClientConfig.clearInstance();
    }

    @Test
    public void savedFactorCorrectsDistanceAndSpeedButNotWhileCalibrating() throws Exception {
        belroNexDriverPreference.clearInstance();
        belroNexDriverPreference.getInstance(RuntimeEnvironment.getApplication());
        ClientConfig.getInstance().fromJSONObject(new JSONObject("{\"distance_units\":\"KM\",\"booking\":{}}"));

        // 1050 m driven over a measured kilometre
        BigDecimal factor = MeterCalibration.calculateFactor(1050);
        assertEquals(1.05, factor.doubleValue(), 0.0001);

        // no calibration saved yet: figures pass unchanged
        assertEquals(2100f, MeterCalibration.calibrateDistance(2100), 0.01);

        MeterCalibration.saveCalibration("CAL-7", factor);
        assertEquals("CAL-7", MeterCalibration.getCalibrationNumber());
        assertEquals(2000f, MeterCalibration.calibrateDistance(2100), 0.1);
        assertEquals(20f, MeterCalibration.calibrateSpeed(21), 0.01);

        // a new calibration run measures raw distance
        MeterCalibration.setCalibrating(true);
        assertEquals(2100f, MeterCalibration.calibrateDistance(2100), 0.01);
    }
}
