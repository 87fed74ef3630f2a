/*
 * Builds the "H" heartbeat payload from the driver id, the latest location, extra, tax, the
 * reservation number and a dispatch status code. getData formats the location fields and falls
 * back to the current time and zeros when location is null. It appends a meter-lock element only
 * when the meter is locked. getDispatchStatus maps driver status, booking status and the stop
 * index to a code. It is public so that PIMHeartbeatCommand reuses the same mapping.
 * willWaitConfirmation reports false.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import android.location.Location;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HeartbeatCommand extends VerifoneCommand {

  private static String getData(String reservationNumber, DriverStatus driverStatus, BookingStatus bookingStatus, int point, String driverId, Location location, double extra, double tax, boolean meterLocked) {
    // The timestamp is 14 digits, year through second, with no separators, in the default time
    // zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    // GpsFix is the literal "1" whether or not a location exists, and DToll is fixed at 0.00.
    // Numbers format with the default locale because String.format is given none.
    return String.format("<DriverId>%s</DriverId><GpsFix>%s</GpsFix><GpsDT>%s</GpsDT><GpsLa>%f</GpsLa><GpsLo>%f</GpsLo><GpsDir>%f</GpsDir><GpsSpeed>%f</GpsSpeed><DExtra>%.2f</DExtra><DToll>0.00</DToll><DTax>%.2f</DTax><ResNum>%s</ResNum><Disp>%s</Disp>",
            driverId, "1", sdf.format(location != null ? new Date(location.getTime()) : new Date()),
            location != null ? location.getLatitude() : 0.00, location != null ? location.getLongitude() : 0.00, location != null ? location.getBearing() : 0.00f, location != null ? location.getSpeed() : 0.00f,
            extra, tax, reservationNumber == null ? "" : reservationNumber, getDispatchStatus(driverStatus, bookingStatus, point)) +
            (meterLocked ? "<MtrLck>1</MtrLck>" : "");
  }

  public static String getDispatchStatus(DriverStatus driverStatus, BookingStatus bookingStatus, int point) {
    // Only a Booked driver can get a nonzero code. ENROUTE gives "1" at any point, and ARRIVED at
    // point 1 gives "2". DROPPINGOFF, or any point above 1 with a non-ENROUTE status, gives "3";
    // ARRIVED at point 2 also falls through to "3".
    if(driverStatus == DriverStatus.Booked) {
      if (bookingStatus == BookingStatus.ENROUTE)
        return "1";
      else if (bookingStatus == BookingStatus.ARRIVED && point == 1)
        return "2";
      else if (bookingStatus == BookingStatus.DROPPINGOFF || point > 1)
        return "3";
    }
    // All other combinations, such as a non-Booked driver or ARRIVED at point 0, give "0".
    return "0";
  }

  public HeartbeatCommand(String reservationNumber, DriverStatus driverStatus, BookingStatus bookingStatus, int point, String driverId, Location location, double extra, double tax, boolean meterLocked) {
    super("H", getData(reservationNumber, driverStatus, bookingStatus, point, driverId, location, extra, tax, meterLocked));
  }

  @Override
  public boolean willWaitConfirmation() {
    return false;
  }
}
