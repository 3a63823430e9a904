/*
 * Map view whose minimum and maximum zoom come from setCustomZoomLevels once it has been called,
 * and from the base view before that.
 */
package com.wellatix.android.guide.map.offmaps;

import android.content.Context;

/**
 * A map view that optionally uses custom minimum and maximum zoom levels.
 */
public class TmMapView extends TmMapViewMapsforge {
    int maxZoomLevel;
    int minZoomLevel;
    boolean useCustonZoomLevels = false;

    public TmMapView(Context context, String mapfilePath) {
        super(context, mapfilePath);
    }

    @Override
    public int getMinZoomLevel() {
        if (useCustonZoomLevels) {
            return minZoomLevel;
        } else {
            return super.getMinZoomLevel();
        }
    }

    @Override
    public int getMaxZoomLevel() {
        if (useCustonZoomLevels) {
            return maxZoomLevel;
        } else {
            return super.getMaxZoomLevel();
        }
    }

    public void setCustomZoomLevels(int minZoomLevel, int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
        this.minZoomLevel = minZoomLevel;
        // The flag is never cleared in this class, so custom levels stay in force once set, and
        // min is not checked against max.
        this.useCustonZoomLevels = true;
    }
}
