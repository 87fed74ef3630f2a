/*
 * Decodes a bit mask of booking fields that may be shown into a set of flags, and supplies a
 * default set.
 */
package com.belroNex.API.Entities.enums;

import java.util.EnumSet;

public enum BookingsVisibility {
    None, Time, PickupZone, PickupAddress, DestinationAddress, VehicleType, AttributesExtras, Distance;

    /**
     * Only bits 1 to 7 are tested, so bit 0 and higher bits are ignored. For example, 6 (binary
     * 110) sets bits 1 and 2, giving None, Time and PickupZone.
     */
    public static EnumSet<BookingsVisibility> fromLong(long bookingsVisibility) {
        // None is always in the result, even when no bit is set.
        EnumSet<BookingsVisibility> checkedValues = EnumSet.of(None);

        // Each bit position matches the ordinal of the flag it enables
        if (((bookingsVisibility >> 1) & 1) == 1)
            checkedValues.add(Time);

        if (((bookingsVisibility >> 2) & 1) == 1)
            checkedValues.add(PickupZone);

        if (((bookingsVisibility >> 3) & 1) == 1)
            checkedValues.add(PickupAddress);

        if (((bookingsVisibility >> 4) & 1) == 1)
            checkedValues.add(DestinationAddress);

        if (((bookingsVisibility >> 5) & 1) == 1)
            checkedValues.add(VehicleType);

        if (((bookingsVisibility >> 6) & 1) == 1)
            checkedValues.add(AttributesExtras);

        if (((bookingsVisibility >> 7) & 1) == 1)
            checkedValues.add(Distance);

        return checkedValues;
    }

    /**
     * The default is Time, PickupZone and Distance, without None.
     */
    public static EnumSet<BookingsVisibility> getDefault() {
        return EnumSet.of(PickupZone, Time, Distance);
    }
}
