/*
 * Screens that OptionalFeature.isShowContactBase checks contact base visibility against.
 */
package com.belroNex.API.Entities.settings.optional;

public enum Screen {
	ACTIVE_BOOKING, HOME, HOME_OPTIONS_MENU
}
