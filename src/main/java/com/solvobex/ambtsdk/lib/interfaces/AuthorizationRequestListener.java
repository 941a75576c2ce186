/*
 * Reports a finished key write, the authorization flag, whether authorization is required, or an
 * error code.
 */
package com.solvobex.ambtsdk.lib.interfaces;

/**
 * Answers the authorization requests.
 */
public interface AuthorizationRequestListener {
    void onAuthorizationWriteComplete();

    void onAuthorizationStatus(boolean authorized);

    void onAuthorizationRequired(boolean required);

    void onAuthorizationRequestError(int error);
}
