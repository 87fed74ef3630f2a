/*
 * Builds a fuller "H" heartbeat. It carries GPS data, a one-letter meter state, passenger count,
 * distance, trip number, rate and the fare breakdown, plus the dispatch code from
 * HeartbeatCommand.getDispatchStatus. getData assembles the fixed part and falls back to the
 * current time and zero coordinates when location is null. It appends the SubNum and TotNum
 * elements only when totalNumber is positive. getMeterState collapses meter states into a single
 * letter. willWaitConfirmation reports false.
 */
package com.belroNex.Util.Devices.Verifone.commands;

import android.location.Location;

import com.belroNex.Util.Devices.Verifone.VerifoneCommand;
import com.belroNex.Util.Meter.belroNexMeterState;
import com.belroNex.domain.booking.model.BookingStatus;
import com.belroNex.domain.driver.model.DriverStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PIMHeartbeatCommand extends VerifoneCommand {

  private static String getData(String
                                        driverId, Location location, belroNexMeterState meterState, int passengers, double distance, int tripNumber, String reservationNumber, DriverStatus driverStatus, BookingStatus bookingStatus, int point, int rate, double fare, double extra, double toll, double tax, int subNum, int totalNumber) {
    // Uses the same 14-digit, default-zone timestamp pattern as HeartbeatCommand.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    // The 18 arguments map by position onto the 18 placeholders, so a new element needs its
    // argument at the matching position or later fields shift. Distance uses %f with six decimals,
    // so 1.5 gives 1.500000; money fields use two.
    String base = String.format("<DriverId>%s</DriverId><GpsFix>%s</GpsFix><GpsDT>%s</GpsDT><GpsLa>%f</GpsLa><GpsLo>%f</GpsLo><GpsDir>%f</GpsDir><GpsSpeed>%f</GpsSpeed><TS>%s</TS><Psg>%d</Psg><Ds>%f</Ds><TripNum>%s</TripNum>" +
                    "<Rate>%d</Rate><Fare>%.2f</Fare><Extra>%.2f</Extra><Toll>%.2f</Toll><Tax>%.2f</Tax><ResNum>%s</ResNum><Disp>%s</Disp>",
            driverId, "1", sdf.format(location != null ? new Date(location.getTime()) : new Date()), location != null ? location.getLatitude() : 0.00, location != null ? location.getLongitude() : 0.00,
            location != null ? location.getBearing() : 0.00f, location != null ? location.getSpeed() : 0.00f, getMeterState(meterState), passengers, distance, Integer.toString(tripNumber), rate, fare, extra,
            toll, tax, reservationNumber == null ? "" : reservationNumber, HeartbeatCommand.getDispatchStatus(driverStatus, bookingStatus, point));
    // A single-part message passes totalNumber 0 and omits both elements. With subNum 2 and
    // totalNumber 3, <SubNum>2</SubNum><TotNum>3</TotNum> is appended.
    if(totalNumber > 0) {
      base += String.format("<SubNum>%d</SubNum><TotNum>%d</TotNum>", subNum, totalNumber);
    }
    return base;
  }

  // H = hired, T = time off / payment, V = vacant
  private static String getMeterState(belroNexMeterState state) {
    // A null or unlisted state matches neither branch and falls through to "V".
    if (state == belroNexMeterState.HIRED || state == belroNexMeterState.POB) {
      return "H";
    } else if (state == belroNexMeterState.PAYMENT || state == belroNexMeterState.PAUSED) {
      return "T";
    } else {
      return "V";
    }
  }

  public PIMHeartbeatCommand(String driverId, Location location, belroNexMeterState meterState, int passengers, double distance, int tripNumber, String reservationNumber, DriverStatus driverStatus, BookingStatus bookingStatus, int point, int rate, double fare, double extra, double toll, double tax, int subNum, int totalNumber) {
    super("H", getData(driverId, location, meterState, passengers, distance, tripNumber, reservationNumber, driverStatus, bookingStatus, point, rate, fare, extra, toll, tax, subNum, totalNumber));
  }

  @Override
  public boolean willWaitConfirmation() {
    return false;
  }
}
