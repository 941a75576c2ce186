package com.solvobex.ambtsdk.lib.interfaces;

import com.solvobex.ambtsdk.lib.model.CurrentTime;

/**
 * Answers a current time request.
 */
public interface CurrentTimeListener {
    void onCurrentTime(CurrentTime time);

    void onCurrentTimeError(int error);
}
