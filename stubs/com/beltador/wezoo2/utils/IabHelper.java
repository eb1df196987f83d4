package com.beltador.wezoo2.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Play in-app billing (an app-store service, not rebuilt). There is no
 * store here, so every purchase answers unpaid: the listener gets a failed IabResult.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final String[] DESCRIPTIONS = {
            "0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable",
            "4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned",
            "8:Item not owned"};

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    public IabHelper(Context context) {
    }

    /**
     * Calls the listener at once with billing unavailable and skips the setup check; Google's
     * sample IabHelper throws IllegalStateException before startSetup completes.
     */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "No billing service on this device."), sku);
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < DESCRIPTIONS.length) return DESCRIPTIONS[code];
        return code + ":Unknown";
    }
}
