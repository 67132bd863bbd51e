/*
 * Manages a one-item in-app purchase through the bound billing service, using API version 3 and
 * the "inapp" type. The constructor starts an asynchronous bind, and the connection callbacks set
 * or clear billingService under LOCK, so calls made before binding completes report failure.
 * startPurchaseFlow launches the buy intent with RC_REQUEST. The activity must pass that result to
 * processPurchaseResult. refreshPurchaseState queries owned purchases on a background thread and
 * posts the outcome to the listener. Purchases count as owned only after the payload check and an
 * RSA signature check against the embedded key. destroy unbinds the service.
 */
package com.fenvalix.hue.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.fenvalix.common.logging.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceHelper {

    /**
     * Guards billingService, which the service callbacks change and the worker thread reads.
     */
    private static final Object LOCK = new Object();

    /**
     * Base64 text of an X.509 RSA public key, built by concatenating literals with the return
     * values of the three helper methods below.
     */
    private static final String PK = "M" + getChar() + "IB"+getChar()+"jANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArgaGSEnkGwyJyKwMcoQNbjNI7XWE9f8IQ9ZCwM" +
            getSpecialChar() + "Gieu+47ItYgUFpI"+
            getNum() + "sRg1/BGdAAEtdakytRDhSG9SNGPI6dngDgQNf10wTO0vWT1rbG16YwAf7OnL1IVkT6TxgQPBjC4TxcfW9lCTdvbCy6+PWvQDsoADhS0jm5N1mfhfZiGPMYjurKhH+EUjsWzV/r7D1zEEMPczHdOcjmE1b2tr+1muTGKKockth7rTXJkMnofgnkjswdDiVsnvElwMiM7qgItGGbBVtiIjd9pNKXdwkKqYflCO7I+IRGEXMx7vzJPf8LH2fbvryn2lz99PGa5UlZA+PHu/QrPP4cvuIWmUddwIDAQAB";


    /**
     * A null intent counts as ERROR (6), and a missing code counts as OK. A Long is narrowed to
     * int, while any other type throws a RuntimeException.
     */
    private int getResponseCodeFromIntent(Intent intent) {
        int response;
        if (intent == null) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        } else {
            Object responseCode = intent.getExtras().get(RESPONSE_CODE);
            if (responseCode == null) {
                Logger.logSevere("INAPP Intent with no response code, assuming OK (known issue)");
                response = BILLING_RESPONSE_RESULT_OK;
            } else {
                if (responseCode instanceof Integer) {
                    response = (Integer) responseCode;
                } else if (responseCode instanceof Long) {
                    response = (int) ((Long) responseCode).longValue();
                } else {
                    Logger.logSevere("INAPP Unexpected type for intent response code.");
                    Logger.logSevere(responseCode.getClass().getName());
                    throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
                }
            }
        }
        return response;
    }

    /**
     * Same rules as the intent variant, minus the null-intent case; a null bundle is not handled
     * here.
     */
    private static int getResponseCodeFromBundle(Bundle extras) {
        Object responseCode = extras.get(RESPONSE_CODE);
        int response;
        if (responseCode == null) {
            Logger.logDebug("INAPP Bundle with null response code, assuming OK (known issue)");
            response = BILLING_RESPONSE_RESULT_OK;
        } else {
            if (responseCode instanceof Integer) {
                response = (Integer) responseCode;
            } else if (responseCode instanceof Long) {
                response = (int) ((Long) responseCode).longValue();
            } else {
                Logger.logSevere("INAPP Unexpected type for bundle response code.");
                Logger.logSevere(responseCode.getClass().getName());
                throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
            }
        }
        return response;
    }

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final String SKU_HUEMANIC_UNLOCK = "huemanic.unlock";

    private IInAppBillingService billingService;

    private ServiceConnection serviceConnection;

    private final Activity activity;

    private final IBillingStatusListener statusListener;

    /**
     * The listener is not checked for null. bindService returns before the connection exists, so
     * billingService stays null until onServiceConnected runs.
     */
    public BillingServiceHelper(Activity activity, IBillingStatusListener statusListener) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        this.activity = activity;
        this.statusListener = statusListener;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfo("INAPP BSH - unbound");
                synchronized (LOCK) {
                    billingService = null;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.logInfo("INAPP BSH - bound");
                synchronized (LOCK) {
                    billingService = IInAppBillingService.Stub.asInterface(service);
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private static int getNum() {
        return 3;
    }

    private static String getChar() {
        return "I";
    }

    private static char getSpecialChar() {
        return '/';
    }

    /**
     * Requires a bound service and a zero response for API version 3. Any exception, such as a
     * remote call failing, yields false.
     */
    public boolean isBillingSupported() {
        boolean isSupported = false;
        try {
            synchronized (LOCK) {
                isSupported = ((billingService != null) && (billingService.isBillingSupported(3, activity.getPackageName(), "inapp") == 0) && getLocalPayloadString(activity).length() > 0);
            }
        } catch (Exception e) {
            Logger.logSevere("INAPP Support check failed.", e);
            isSupported = false;
        }
        return isSupported;
    }


    /**
     * Returns true when the buy intent was launched or an already-owned refresh was started; it
     * does not mean the purchase completed.
     */
    public boolean startPurchaseFlow() {
        synchronized (LOCK) {
            if (billingService == null) {
                Logger.logSevere("INAPP Billing service is null, cannot proceed.");
                return false;
            }
        }
        boolean result = true;
        try {
            String localPayloadString = getLocalPayloadString(activity);
            // The local payload string is sent as the developer payload, and validatePayload later
            // looks for that same value in the signed purchase data.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), SKU_HUEMANIC_UNLOCK, "inapp", localPayloadString);

            int responseCode = getResponseCodeFromBundle(buyIntentBundle);

            if(responseCode != 0) {
                Logger.logInfo("INAPP Non-ok return code: " + responseCode);
                result = false;

                // Response 7 means the item is already owned, so the flow counts as handled and
                // ownership is confirmed through refreshPurchaseState.
                if(responseCode == 7) {
                    // Item owned already!!??
                    result = true;
                }

                if(result) {
                    refreshPurchaseState();
                }
            } else {
                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent == null) {
                    Logger.logSevere("INAPP No buying intent?");
                    result = false;
                } else {
                    // The outcome comes back to the activity under RC_REQUEST and must be
                    // forwarded to processPurchaseResult.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BillingServiceHelper.RC_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
            }
        } catch (Exception e) {
            Logger.logSevere("INAPP Failure.. ", e);
            result = false;
        }
        return result;
    }


    /**
     * Works on the raw JSON text. For example, data containing developerPayload":"HM passes, while
     * a payload of "XY" fails.
     */
    private static boolean validatePayload(Context context, String payload) {
        Logger.logInfo("Validating PAYLOAD "+payload  + " HM");
        return payload != null && payload.contains(("developerPayload\":\"HM"));
    }

    private static String getLocalPayloadString(Context context) {
        return "HM";
    }


    /**
     * Request code that ties the purchase activity result back to this helper.
     */
    public static final int RC_REQUEST = 8288;


    /**
     * Must be called on a thread with a Looper, because the Handler created here is bound to the
     * calling thread and every listener callback is posted to it.
     */
    public void refreshPurchaseState() {

        final Handler handler = new Handler();

        new Thread() {
            public void run() {

                try {
                    // Waits 5000 ms before querying the service.
                    sleep(5000);

                    IInAppBillingService localServiceReference;
                    String packageName;

                    synchronized (LOCK) {

                        if (billingService == null) {
                            Logger.logSevere("INAPP Billing service is null, cannot proceed.");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusListener.onStatusDetected(IBillingStatusListener.Status.REFRESH_ERROR);
                                }
                            });
                            return;
                        }
                        // The service reference and package name are copied under the lock, so the
                        // remote call below runs without holding it.
                        localServiceReference = billingService;
                        packageName = activity.getPackageName();
                    }

                    // A null continuation token requests the first page of owned purchases.
                    Bundle ownedItems = localServiceReference.getPurchases(3, packageName, "inapp", null);

                    int response = getResponseCodeFromBundle(ownedItems);
                    Logger.logInfo("INAPP Async B check: " + response);
                    if (response == BillingServiceHelper.BILLING_RESPONSE_RESULT_OK) {

                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        boolean isGood = false;

                        // The three lists run in parallel by index. isGood ends up reflecting the
                        // last entry whose SKU matches.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            Logger.logInfo("INAPP XXXX: " + purchaseDataList.get(i));
                            String sku = ownedSkus.get(i);
                            if (sku.equals(BillingServiceHelper.SKU_HUEMANIC_UNLOCK)) {

                                Logger.logInfo("INAPP Has unl.");

                                JSONObject jsonObject = new JSONObject(purchaseDataList.get(i));

                                // optInt returns 0 when the field is missing, which counts as a
                                // valid purchase state.
                                int purchaseState = jsonObject.optInt("purchaseState");

                                if (purchaseState != 0) {
                                    Logger.logInfo("INAPP Purchase not valid any more: " + purchaseState);
                                    String purchaseToken = jsonObject.getString("purchaseToken");
                                    // A purchase in a non-zero state is consumed here, so it is
                                    // not reported as owned.
                                    billingService.consumePurchase(3, activity.getPackageName(), purchaseToken);
                                    isGood = false;
                                } else {
                                    String purchaseData = purchaseDataList.get(i);
                                    String signature;
                                    if (signatureList != null) {
                                        signature = signatureList.get(i);
                                    } else {
                                        signature = null;
                                    }

                                    // An absent signature list or signature means the purchase is
                                    // treated as not owned.
                                    isGood = signature != null && verifyPurchase(activity, PK, purchaseData, signature);
                                }
                            }
                        }

                        Logger.logInfo("INAPP Has B? " + isGood);

                        final IBillingStatusListener.Status status = isGood ? IBillingStatusListener.Status.OWNED : IBillingStatusListener.Status.NOT_OWNED;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                statusListener.onStatusDetected(status);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                statusListener.onStatusDetected(IBillingStatusListener.Status.REFRESH_ERROR);
                            }
                        });

                        Logger.logInfo("INAPP Status check failed with repsonse: " + response);
                    }
                } catch (Exception e) {
                    // Any failure in the thread, including JSON parsing or the remote calls, is
                    // reported as REFRESH_ERROR.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            statusListener.onStatusDetected(IBillingStatusListener.Status.REFRESH_ERROR);
                        }
                    });
                    Logger.logSevere("INAPP State refresh failed.", e);
                }
            }
        }.start();

    }

    /**
     * Listener calls happen synchronously on the caller's thread, except for the already-owned
     * case, which reports later through refreshPurchaseState.
     */
    public boolean processPurchaseResult(int resultCode, Intent data) {

        boolean result = false;

        if (data == null) {
            statusListener.onStatusDetected(IBillingStatusListener.Status.ERROR);
        } else {

            int responseCode = getResponseCodeFromIntent(data);

            Logger.logInfo("INAPP Bill Response: " + responseCode);

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Both codes must be OK. For example, resultCode RESULT_CANCELED with responseCode 1
            // skips this branch and reports USER_CANCELLED.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // When the productId is a different SKU, no status is reported and false is
                    // returned.
                    if (sku != null && sku
                            .equals(SKU_HUEMANIC_UNLOCK)) {
                        result = true;

                        // result is true only if the signature and payload verify.
                        if (!verifyPurchase(activity, PK, purchaseData, dataSignature)) {
                            Logger.logInfo("INAPP Fail. Lame.");

                            result = false;

                            statusListener.onStatusDetected(IBillingStatusListener.Status.NOT_OWNED);
                        } else {
                            Logger.logInfo("INAPP Succeess. Enjoy.");

                            statusListener.onStatusDetected(IBillingStatusListener.Status.OWNED);
                        }
                    }
                } catch (JSONException e) {
                    statusListener.onStatusDetected(IBillingStatusListener.Status.ERROR);
                    Logger.logSevere(e);
                }
            } else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                refreshPurchaseState();
            } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                statusListener.onStatusDetected(IBillingStatusListener.Status.USER_CANCELLED);
            } else {
                statusListener.onStatusDetected(IBillingStatusListener.Status.ERROR);
            }
        }

        return result;
    }


    /**
     * OK and the codes below are compared against values read from the service's bundles and
     * intents.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    // Error codes of enum BillingResponseCodes in version 3
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;


    /**
     * Setting the connection to null makes a second call a no-op, because unbindService runs only
     * once.
     */
    public void destroy() {
        if (serviceConnection != null) {
            Logger.logInfo("INAPP Disconnecting BSH");
            activity.unbindService(serviceConnection);
        }
        serviceConnection = null;
    }

    /**
     * The checks run in order: data and key are present, a signature is present, the payload
     * matches, and only then the RSA check runs. Each earlier failure returns false without
     * verifying.
     */
    public static boolean verifyPurchase(Context context, String base64PublicKey, String signedData, String signature) {

        boolean result = false;

        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)) {
            Logger.logInfo("INAPP Cannot V. No data.");
        } else {
            if (TextUtils.isEmpty(signature)) {
                Logger.logInfo("INAPP Cannot V. No sig.");
            } else {

                if (!validatePayload(context, signedData)) {
                    Logger.logInfo("INAPP Bad pld: " + signedData);
                } else {

                    // A key that cannot be decoded throws a RuntimeException from
                    // generatePublicKey; it is not caught here.
                    PublicKey key = generatePublicKey(base64PublicKey);

                    result = verify(key, signedData, signature);
                }
            }
        }
        return result;
    }




    /**
     * The Base64 text is decoded and read as an X.509 RSA key. Any failure is rethrown wrapped in
     * a RuntimeException.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            // SHA1withRSA is run over the data bytes in the platform default charset, and the
            // signature is Base64-decoded before checking.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                Logger.logInfo("INAPP Failed to V");
                return false;
            }
            return true;
        } catch (Exception e) {
            // Exceptions from bad input are logged and turned into false rather than thrown.
            Logger.logSevere("INAPP V failed", e);
            return false;
        }
    }
}
