package com.belroNex;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's zoom-buttons shadow skips the constructor that builds the buttons, so the setters
 * osmdroid's map calls find none; on a device they exist. Registered in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
