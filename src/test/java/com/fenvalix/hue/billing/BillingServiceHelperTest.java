package com.fenvalix.hue.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenvalix.hue.billing.IBillingStatusListener.Status;
import com.fenvalix.stubs.StandInBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceHelperTest {

    /**
     * The listener appends each status it gets; tests assert the order.
     */
    private final List<Status> statuses = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BillingServiceHelper bindStandInAndCreateHelper() {
        // Without this binding the helper has no service, as withNothingBoundNothingIsSupported
        // shows.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(activity));
        return createHelper();
    }

    private BillingServiceHelper createHelper() {
        BillingServiceHelper helper = new BillingServiceHelper(activity, statuses::add);
        // Runs the connection callbacks posted to the main looper before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    /** refreshPurchaseState reports from its own thread after about five seconds. */
    private Status refreshedStatus(BillingServiceHelper helper) {
        helper.refreshPurchaseState();
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(30_000);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one status is expected per refresh.
        assertEquals(1, statuses.size());
        return statuses.get(0);
    }

    @Test
    public void userWhoBoughtNothingCanStartAPurchaseAndOwnsNothing() {
        BillingServiceHelper helper = bindStandInAndCreateHelper();

        assertTrue(helper.isBillingSupported());
        assertTrue(helper.startPurchaseFlow());
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(BillingServiceHelper.RC_REQUEST, buy.requestCode);
        assertEquals(Status.NOT_OWNED, refreshedStatus(helper));
        helper.destroy();
    }

    @Test
    public void purchaseResultsThatDoNotProveAPurchase() {
        // Not bound to any service; these results are checked without one.
        BillingServiceHelper helper = createHelper();

        // Expected in order: null data gives ERROR, code 1 gives USER_CANCELLED, a signature that
        // fails verification gives NOT_OWNED, unparsable data gives ERROR.
        assertFalse(helper.processPurchaseResult(Activity.RESULT_OK, null));
        assertFalse(helper.processPurchaseResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)));
        Intent unverified = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"huemanic.unlock\",\"developerPayload\":\"HM\"}")
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(new byte[256]));
        assertFalse(helper.processPurchaseResult(Activity.RESULT_OK, unverified));
        Intent notJson = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "not json");
        assertFalse(helper.processPurchaseResult(Activity.RESULT_OK, notJson));

        assertEquals(List.of(Status.ERROR, Status.USER_CANCELLED, Status.NOT_OWNED, Status.ERROR), statuses);
    }

    @Test
    public void withNothingBoundNothingIsSupported() {
        BillingServiceHelper helper = createHelper();

        assertFalse(helper.isBillingSupported());
        assertFalse(helper.startPurchaseFlow());
        assertEquals(Status.REFRESH_ERROR, refreshedStatus(helper));
    }

    @Test
    public void verifyPurchaseNeedsAValidSignatureAndTheDeveloperPayload() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh key pair each run, so the public key is passed in explicitly.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String data = "{\"productId\":\"huemanic.unlock\",\"developerPayload\":\"HM\"}";
        String withoutPayload = "{\"productId\":\"huemanic.unlock\"}";

        assertTrue(BillingServiceHelper.verifyPurchase(activity, publicKey, data, sign(keys, data)));
        // Changed data under the old signature must fail.
        assertFalse(BillingServiceHelper.verifyPurchase(activity, publicKey, data.replace("unlock", "other"), sign(keys, data)));
        // A valid signature over data without developerPayload still fails.
        assertFalse(BillingServiceHelper.verifyPurchase(activity, publicKey, withoutPayload, sign(keys, withoutPayload)));
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // Matches the signature algorithm verifyPurchase checks against.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void destroyUnbindsTheService() {
        BillingServiceHelper helper = bindStandInAndCreateHelper();

        helper.destroy();

        // Exactly one connection was unbound.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
