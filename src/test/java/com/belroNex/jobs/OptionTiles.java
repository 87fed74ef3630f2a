package com.belroNex.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belroNex.AppHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The option grids of the visible screen (home options, devices, active booking options,
 * accessibility) as a user reads and taps them.
 */
final class OptionTiles {

    private OptionTiles() {
    }

    static GridView grid(AppHost host) {
        GridView grid = find(host.visibleScreen());
        if (grid == null) throw new IllegalStateException("no option grid on " + host.visibleScreen());
        return grid;
    }

    /** The tile labels in grid order. */
    static List<String> labels(AppHost host) {
        GridView grid = grid(host);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            List<String> texts = AppHost.texts(grid.getAdapter().getView(i, null, grid));
            labels.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return labels;
    }

    /** Taps the tile with that label. */
    static void tap(AppHost host, String label) {
        int position = labels(host).indexOf(label);
        if (position < 0) throw new IllegalStateException("no tile " + label + " in " + labels(host));
        grid(host).performItemClick(null, position, position);
        host.idle();
    }

    private static GridView find(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = find(((ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }
}
