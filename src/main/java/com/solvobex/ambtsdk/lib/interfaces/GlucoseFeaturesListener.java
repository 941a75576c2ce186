/*
 * Delivers either a GlucoseFeatures holding the feature bit mask, or an int error code.
 */
package com.solvobex.ambtsdk.lib.interfaces;

import com.solvobex.ambtsdk.lib.model.GlucoseFeatures;

/**
 * Answers a glucose features request.
 */
public interface GlucoseFeaturesListener {
    void onGlucoseFeaturesAvailable(GlucoseFeatures features);

    void onGlucoseFeaturesError(int error);
}
