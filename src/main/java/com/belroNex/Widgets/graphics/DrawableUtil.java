/*
 * Recolours drawables in place. replaceColor handles two drawable types. A StateListDrawable has
 * each child fed back through replaceColor, so nested lists are reached. A LayerDrawable has the
 * layer with the given id recoloured. Any other type is ignored.
 */
package com.belroNex.Widgets.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtil {
    public static void replaceColor(Drawable drawable, int layerId, int color) {
        if (drawable instanceof StateListDrawable) {
            replaceStateListDrawableColor((StateListDrawable) drawable, layerId, color);
        } else if (drawable instanceof LayerDrawable) {
            replaceLayerDrawableColor((LayerDrawable) drawable, layerId, color);
        }
    }

    /**
     * The layer stored under layerId must be a GradientDrawable or the cast throws
     * ClassCastException; an id with no layer yields null and is skipped.
     */
    private static void replaceLayerDrawableColor(LayerDrawable layerDrawable, int layerId, int color) {
        GradientDrawable drawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(layerId);
        if (drawable != null) {
            drawable.setColor(color);
        }
    }

    public static void replaceStateListDrawableColor(StateListDrawable drawable, int layerId, int color) {
        // Null entries in the children array do nothing in replaceColor, because instanceof is
        // false for null.
        Drawable[] children = ((DrawableContainer.DrawableContainerState) drawable.getConstantState()).getChildren();
        for (Drawable child : children) {
            replaceColor(child, layerId, color);
        }
    }
}
