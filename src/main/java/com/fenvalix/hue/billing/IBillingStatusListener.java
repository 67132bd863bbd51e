/*
 * Callback through which the billing helper reports ownership, cancellation and failure outcomes.
 */
package com.fenvalix.hue.billing;

public interface IBillingStatusListener {

    public static enum Status {
        OWNED, NOT_OWNED, USER_CANCELLED, ERROR, REFRESH_ERROR
    }

    void onStatusDetected(Status status);
}
