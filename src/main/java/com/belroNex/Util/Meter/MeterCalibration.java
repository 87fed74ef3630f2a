package com.belroNex.Util.Meter;

import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Driver.belroNexDriverPreference;
import com.belroNex.Util.DateUtil;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Main class dealing with conversion of GP speed and distance data into
 * calibrated distance and speed by using stored calibration
 * 
 *
 */
public class MeterCalibration {

	/**
	 * Static and not persisted. While true, distance and speed pass through without calibration.
	 */
	private static boolean mCalibrating = false;

	/**
	 * Calculate calibration factor between two points
	 * 
	 * @param distance
	 *            distance between A +B in meters
	 * @return calibration factor relative to one distance unit
	 */
	public static BigDecimal calculateFactor(float distance) {

		// Factor is the driven distance over one unit. Example: 1050 m over a 1 km course gives
		// 1.05. The division is done in float first, so the BigDecimal keeps only float precision.
		return new BigDecimal(distance / getMeasuredDistance(),
				MathContext.UNLIMITED);

	}

	/**
	 * A saved calibration date of 0 means no calibration, and the input is returned as is.
	 * Example: factor 1.05 turns 2100 into 2000.
	 */
	public static float calibrateDistance(float distance) {
		// Only when not calibrating and a calibration has been saved
		if (!isCalibrating() && belroNexDriverPreference.getInstance().getCalibrationDate() != 0) {
			// To get the real distance, apply the inverse operation of the
			// calibration factor
			return new BigDecimal(distance / getCalibrationFactor().doubleValue(),
					MathContext.UNLIMITED).floatValue();
		}
		return distance;
	}

	/**
	 * Uses the same factor as distance. Example: factor 1.05 turns 21 into 20.
	 */
	public static float calibrateSpeed(float speed) {
		// Only when not calibrating and a calibration has been saved
		if (!isCalibrating() && belroNexDriverPreference.getInstance().getCalibrationDate() != 0) {
			// To get the real speed, apply the inverse operation of the
			// calibration factor
			return new BigDecimal(speed / getCalibrationFactor().doubleValue(),
					MathContext.UNLIMITED).floatValue();
		}
		return speed;
	}
	

	/**
	 * Saves meter calibration
	 * 
	 * @param calibrationNumber
	 * @param calibrationFactor
	 */
	public static void saveCalibration(String calibrationNumber,
			BigDecimal calibrationFactor) {
		// Save calibration
		belroNexDriverPreference.getInstance().setCalibrationDate(System.currentTimeMillis());
		// The date written above is what marks a calibration as present. A zero date switches
		// calibrateDistance and calibrateSpeed off.
		belroNexDriverPreference.getInstance().setCalibrationNumber(calibrationNumber);
		belroNexDriverPreference.getInstance().setCalibrationFactor(calibrationFactor);

	}

	public static BigDecimal getCalibrationFactor() {
		return belroNexDriverPreference.getInstance().getCalibrationFactor();
	}

	public static String getCalibrationDateFormated() {
		String calibrationDate = null;
		// Returns null when no calibration is saved. Otherwise it returns the date and the time
		// joined by one space.
		if(belroNexDriverPreference.getInstance().getCalibrationDate() == 0){
			return calibrationDate;
		}
		calibrationDate = DateUtil.format(belroNexDriverPreference.getInstance().getCalibrationDate(),
				ClientConfig.getInstance().getDateFormat());

		calibrationDate += " "
				+ DateUtil.format(belroNexDriverPreference.getInstance().getCalibrationDate(),
						ClientConfig.getInstance().getTimeFormat());
		return calibrationDate;
	}

	public static String getCalibrationNumber() {
		return belroNexDriverPreference.getInstance().getCalibrationNumber();
	}

	public static long getCalibrationDate() {
		return belroNexDriverPreference.getInstance().getCalibrationDate();
	}

	/**
	 * Is calibrating
	 * 
	 * @return true if calibration is happening
	 */
	public static boolean isCalibrating() {
		return mCalibrating;
	}

	/**
	 * Sets the calibration mode.
	 * 
	 * @param isCalibrating
	 */
	public static void setCalibrating(boolean isCalibrating) {
		mCalibrating = isCalibrating;
	}
	
	private static float getMeasuredDistance(){
		// Compared ignoring case. Any unit other than KM counts as miles, 1609.344 m per unit.
		if(ClientConfig.getInstance().getDistanceUnits().compareToIgnoreCase("KM") == 0){
			return 1000;
		}else{
			return 1609.344f;
		}
		
	}
}
