/*
 * Lists the ways an offer can be accepted: Default, Buttons, Slide.
 */
package com.belroNex.domain.offer;

public enum AcceptType {
    Default,
    Buttons,
    Slide,
}
