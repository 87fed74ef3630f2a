/*
 * Contract for showing a loading indicator with text and hiding it.
 */
package com.belroNex.API;

public interface Loader {
	public void hideLoader();
	public void showLoader(String pText);
}
