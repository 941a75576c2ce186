/*
 * A count arrives through the count method and a download through the list method. Either request
 * can end in the error method instead.
 */
package com.solvobex.ambtsdk.lib.interfaces;

import com.solvobex.ambtsdk.lib.model.GlucoseMeasurement;

import java.util.List;

/**
 * Answers a glucose record count or download.
 */
public interface GlucoseMeasurementsListener {
    void onGlucoseMeasurementsCountAvailable(int count);

    void onGlucoseMeasurementsAvailable(List<GlucoseMeasurement> measurements);

    void onGlucoseMeasurementsError(int error);
}
