/*
 * Contact base visibility modes, declared in the order of the 0–7 codes that OptionalFeature.setup
 * maps onto them.
 */
package com.belroNex.API.Entities.settings.optional;

public enum ContactBaseStatus {
	hide_all, // 0
	show_only_on_home, // 1
	show_only_on_options, // 2
	show_on_home_and_options, // 3
	show_only_on_active_booking_options, // 4
	show_on_home_and_active_booking_options, // 5
	show_on_options_and_active_booking_options, // 6
	show_on_all_screens, // 7
}
