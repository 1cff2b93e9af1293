package com.synonia.plustalker.billing;

import android.app.Activity;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. Every purchase answers
 * unpaid; only a test's own call to answerPaidForTest makes it answer paid.
 */
public final class StoreBilling {

    public interface PurchaseListener {
        void onPurchaseResult(String sku, boolean paid);
    }

    private static boolean answersPaid = false;

    private StoreBilling() {
    }

    /**
     * For tests only.
     */
    public static void answerPaidForTest(boolean paid) {
        answersPaid = paid;
    }

    public static void purchase(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseResult(sku, answersPaid);
    }
}
