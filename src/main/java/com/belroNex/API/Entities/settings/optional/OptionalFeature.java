/*
 * Builds a set of feature switches from a JSON object and answers which optional features, and on
 * which screens the contact base option, should show. setup is the entry point: it reads each flag
 * under the name of an OptionalFeatureSetting constant, turns the raw value into a boolean or a
 * ContactBaseStatus, and stores it through the setters. Callers then read the flags through the
 * getters, while isShowContactBase combines the stored status with a Screen to decide visibility.
 * The audio prompt and earnings flags have private setters, so only setup can change them.
 */
package com.belroNex.API.Entities.settings.optional;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionalFeature {

	/**
	 * These defaults hold only for instances built directly; setup overwrites all eight boolean
	 * flags and sets a flag false when its key is absent.
	 */
	private boolean showManual = true;
	private boolean showHandbook = true;
	private boolean showPanic = true;
	private boolean showCallRequest = true;
	private boolean showSendMessages = true;
	/**
	 * Set from the job_map_disabled key; true means the map is disabled, not shown.
	 */
	private boolean showMapDisabled = false;// job_map_disabled
	private boolean showAudioPrompts = false;
	private boolean showEarnings = false;
	/**
	 * Unlike the boolean flags, this default survives setup when the JSON has no job_base_disabled
	 * key.
	 */
	private ContactBaseStatus showContactBase = ContactBaseStatus.show_on_all_screens;

	/**
	 * @return the showManual
	 */
	public boolean isShowManual() {
		return showManual;
	}

	/**
	 * @param showManual
	 *            the showManual to set
	 */
	public void setShowManual(boolean showManual) {
		this.showManual = showManual;
	}

	/**
	 * @return the showHandbook
	 */
	public boolean isShowHandbook() {
		return showHandbook;
	}

	/**
	 * @param showHandbook
	 *            the showHandbook to set
	 */
	public void setShowHandbook(boolean showHandbook) {
		this.showHandbook = showHandbook;
	}

	/**
	 * @return the showPanic
	 */
	public boolean isShowPanic() {
		return showPanic;
	}

	/**
	 * @param showPanic
	 *            the showPanic to set
	 */
	public void setShowPanic(boolean showPanic) {
		this.showPanic = showPanic;
	}

	/**
	 * @return the showCallRequest
	 */
	public boolean isShowCallRequest() {
		return showCallRequest;
	}

	/**
	 * @param showCallRequest
	 *            the showCallRequest to set
	 */
	public void setShowCallRequest(boolean showCallRequest) {
		this.showCallRequest = showCallRequest;
	}

	/**
	 * @return the showSendMessages
	 */
	public boolean isShowSendMessages() {
		return showSendMessages;
	}

	/**
	 * @param showSendMessages
	 *            the showSendMessages to set
	 */
	public void setShowSendMessages(boolean showSendMessages) {
		this.showSendMessages = showSendMessages;
	}

	/**
	 * @return the showMapDisabled
	 */
	public boolean isShowMapDisabled() {
		return showMapDisabled;
	}

	/**
	 * @param showMapDisabled
	 *            the showMapDisabled to set
	 */
	public void setShowMapDisabled(boolean showMapDisabled) {
		this.showMapDisabled = showMapDisabled;
	}

	/**
	 * @return whether the contact base option is shown on the given screen
	 */
	public boolean isShowContactBase(Screen screen) {

		// The status works as a 3-bit code: 1 for home, 2 for the options menu, 4 for active
		// booking, and each case accepts the four statuses that have its bit set. For example,
		// status 5 (show_on_home_and_active_booking_options) gives true for HOME and
		// ACTIVE_BOOKING and false for HOME_OPTIONS_MENU. Switching on a null screen throws
		// NullPointerException.
		switch (screen) {
		case ACTIVE_BOOKING:
			return ((showContactBase == ContactBaseStatus.show_only_on_active_booking_options
					|| showContactBase == ContactBaseStatus.show_on_options_and_active_booking_options
					|| showContactBase == ContactBaseStatus.show_on_home_and_active_booking_options
					|| showContactBase == ContactBaseStatus.show_on_all_screens)
					&& showContactBase != ContactBaseStatus.hide_all);

		case HOME_OPTIONS_MENU:
			return ((showContactBase == ContactBaseStatus.show_only_on_options// 0010
					|| showContactBase == ContactBaseStatus.show_on_home_and_options // 0011
					|| showContactBase == ContactBaseStatus.show_on_options_and_active_booking_options
					|| showContactBase == ContactBaseStatus.show_on_all_screens)
					&& showContactBase != ContactBaseStatus.hide_all);
		case HOME:
			return ((showContactBase == ContactBaseStatus.show_only_on_home// 0001
					|| showContactBase == ContactBaseStatus.show_on_home_and_active_booking_options // 0101
					|| showContactBase == ContactBaseStatus.show_on_home_and_options // 0011
					|| showContactBase == ContactBaseStatus.show_on_all_screens) // 0111
					&& showContactBase != ContactBaseStatus.hide_all);
		// Any Screen without a case above gets false.
		default:
			return false;

		}
	}

	/**
	 * @param showContactBase
	 *            the showContactBase to set
	 */
	public void setShowContactBase(ContactBaseStatus showContactBase) {
		this.showContactBase = showContactBase;
	}

	/**
	 * A boolean key counts as true only when its string form is "1" or "true" in any letter case,
	 * so JSON true, "TRUE" or integer 1 enable a flag while "yes", 2 or "0" do not. A missing key
	 * gives false.
	 */
	public static OptionalFeature setup(JSONObject respObjectData) throws JSONException {
		OptionalFeature toRet = new OptionalFeature();
		
		if (!respObjectData.has(OptionalFeatureSetting.show_manual.name())) {
			toRet.setShowManual(false);
		} else {
			toRet.setShowManual("1".equals(respObjectData.optString(OptionalFeatureSetting.show_manual.name()))
					|| "true".compareToIgnoreCase(
							respObjectData.optString(OptionalFeatureSetting.show_manual.name())) == 0);
		}
		
		if (!respObjectData.has(OptionalFeatureSetting.show_audioprompts.name())) {
			toRet.setShowAudioPrompts(false);
		} else {
			toRet.setShowAudioPrompts("1".equals(respObjectData.optString(OptionalFeatureSetting.show_audioprompts.name()))
					|| "true".compareToIgnoreCase(
							respObjectData.optString(OptionalFeatureSetting.show_audioprompts.name())) == 0);
		}
		
		

		if (!respObjectData.has(OptionalFeatureSetting.show_handbook.name())) {
			toRet.setShowHandbook(false);
		} else {
			toRet.setShowHandbook("1".equals(respObjectData.optString(OptionalFeatureSetting.show_handbook.name()))
					|| "true".compareToIgnoreCase(
							respObjectData.optString(OptionalFeatureSetting.show_handbook.name())) == 0);
		}

		if (!respObjectData.has(OptionalFeatureSetting.show_panic_button.name())) {
			toRet.setShowPanic(false);
		} else {
			toRet.setShowPanic("1".equals(respObjectData.optString(OptionalFeatureSetting.show_panic_button.name()))
					|| "true".compareToIgnoreCase(
							respObjectData.optString(OptionalFeatureSetting.show_panic_button.name())) == 0);
		}

		if (!respObjectData.has(OptionalFeatureSetting.show_call_request_button.name())) {
			toRet.setShowCallRequest(false);
		} else {
			toRet.setShowCallRequest(
					"1".equals(respObjectData.optString(OptionalFeatureSetting.show_call_request_button.name()))
					|| "true".compareToIgnoreCase(
							respObjectData.optString(OptionalFeatureSetting.show_call_request_button.name())) == 0);
		}

		if (!respObjectData.has(OptionalFeatureSetting.show_send_message_button.name())) {
			toRet.setShowSendMessages(false);
		} else {
			toRet.setShowSendMessages(
					"1".equals(respObjectData.optString(OptionalFeatureSetting.show_send_message_button.name()))
					|| "true".compareToIgnoreCase(
							respObjectData.optString(OptionalFeatureSetting.show_send_message_button.name())) == 0);
		}

		// Without this key the status keeps its show_on_all_screens default. optInt reads the
		// value as an integer, and a non-numeric value yields 0, which maps to hide_all.
		if (respObjectData.has(OptionalFeatureSetting.job_base_disabled.name())) {
			switch (respObjectData.optInt(OptionalFeatureSetting.job_base_disabled.name())) {
			case 0:
				// 0000
				toRet.setShowContactBase(ContactBaseStatus.hide_all);
				break;
			case 1:
				// 0001
				toRet.setShowContactBase(ContactBaseStatus.show_only_on_home);
				break;
			case 2:
				// 0010
				toRet.setShowContactBase(ContactBaseStatus.show_only_on_options);
				break;
			case 3:
				// 0011
				toRet.setShowContactBase(ContactBaseStatus.show_on_home_and_options);
				break;
			case 4:
				// 0100
				toRet.setShowContactBase(ContactBaseStatus.show_only_on_active_booking_options);
				break;
			case 5:
				// 0101
				toRet.setShowContactBase(ContactBaseStatus.show_on_home_and_active_booking_options);
				break;
			case 6:
				// 0110
				toRet.setShowContactBase(ContactBaseStatus.show_on_options_and_active_booking_options);
				break;
			case 7:
				// 0111
				toRet.setShowContactBase(ContactBaseStatus.show_on_all_screens);
				break;
			// Codes outside 0–7, such as 8 or -1, fall back to showing on all screens.
			default:
				toRet.setShowContactBase(ContactBaseStatus.show_on_all_screens);
			}
		}

		// Only a value read as integer 1 disables the map; unlike the other flags, the string
		// "true" reads as 0 here and leaves the map enabled.
		toRet.setShowMapDisabled(respObjectData.has(OptionalFeatureSetting.job_map_disabled.name())
				&& respObjectData.optInt(OptionalFeatureSetting.job_map_disabled.name()) == 1);
			

		if (!respObjectData.has(OptionalFeatureSetting.show_earnings.name())) {
			toRet.setShowEarnings(false);
		} else {
			toRet.setShowEarnings("1".equals(respObjectData.optString(OptionalFeatureSetting.show_earnings.name()))
					|| "true".compareToIgnoreCase(
							respObjectData.optString(OptionalFeatureSetting.show_earnings.name())) == 0);
		}
		

		return toRet;
	}

	public boolean isShowAudioPrompts() {
		return showAudioPrompts;
	}

	/**
	 * Private, so the audio prompt flag can only come from setup.
	 */
	private void setShowAudioPrompts(boolean showAudioPrompts) {
		this.showAudioPrompts = showAudioPrompts;
	}

	private void setShowEarnings(boolean showEarnings) {
		this.showEarnings = showEarnings;
	}

	/**
	 * Returns the earnings flag that setup read from show_earnings.
	 */
	public boolean isEarnings() {
		return showEarnings;
	}

}
