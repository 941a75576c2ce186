package com.solvobex.ambtsdk.lib.interfaces;

import com.solvobex.ambtsdk.lib.model.SolvoBexTime;

/**
 * Answers the meter's UTC time read and update.
 */
public interface SolvoBexTimeListener {
    void onSolvoBexTime(SolvoBexTime time);

    void onSolvoBexTimeError(int error);

    void onSolvoBexTimeUpdated();

    void onSolvoBexTimeUpdatedError(int error);
}
