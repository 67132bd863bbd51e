package com.fenvalix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvalix.common.R;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.hue.billing.BillingServiceHelper;
import com.fenvalix.hue.billing.IBillingStatusListener;

/**
 * An app's activity using the library: the update checking view as its content, and in-app billing.
 */
public class ExampleActivity extends Activity implements IBillingStatusListener {

    BillingServiceHelper billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_checking_view);
        billing = new BillingServiceHelper(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the purchase flow, which the helper starts with request code RC_REQUEST,
        // go to the helper.
        if (requestCode == BillingServiceHelper.RC_REQUEST) {
            billing.processPurchaseResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The helper unbinds its billing service connection here, before the activity itself is
        // torn down.
        billing.destroy();
        super.onDestroy();
    }

    @Override
    public void onStatusDetected(Status status) {
        Logger.logInfo("Billing status: " + status);
    }
}
