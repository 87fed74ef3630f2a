/*
 * Declares the two screen orientations, portrait and landscape.
 */
package com.belroNex.API.Entities.driver.settings;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
