/*
 * Constant names double as the JSON keys that OptionalFeature.setup reads through name().
 */
package com.belroNex.API.Entities.settings.optional;

public enum OptionalFeatureSetting {
	job_map_disabled, change_destination,
	show_manual, show_audioprompts, show_handbook,
	show_send_message_button, show_call_request_button, show_panic_button,
	job_base_disabled, show_earnings
}
