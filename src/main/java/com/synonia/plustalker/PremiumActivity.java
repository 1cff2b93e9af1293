/*
 * Binds three buttons to three store plans. On a paid purchase it records the premium flag in
 * Seossions, confirms with a toast and closes; an unpaid or failed purchase only shows an error
 * toast and leaves the screen open.
 */
package com.synonia.plustalker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.synonia.plustalker.billing.StoreBilling;
import com.synonia.plustalker.utils.AppUtil;
import com.synonia.plustalker.utils.Preferences;
import com.synonia.plustalker.utils.Seossions;

/**
 * Offers the weekly, monthly and yearly premium plans through the store's billing.
 */
public class PremiumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        findViewById(R.id.premiumWeekly).setOnClickListener(view -> buy(Preferences.PREMIUM_SKU_WEEKLY));
        findViewById(R.id.premiumMonthly).setOnClickListener(view -> buy(Preferences.PREMIUM_SKU_MOUTHLY));
        findViewById(R.id.premiumYearly).setOnClickListener(view -> buy(Preferences.PREMIUM_SKU_YEARLY));
    }

    private void buy(String skuSuffix) {
        // The store item id is the package name with the plan's suffix appended, so each plan's id
        // in the store must start with the package name.
        StoreBilling.purchase(this, getPackageName() + skuSuffix, (sku, paid) -> {
            if (paid) {
                Seossions.getInstance(getBaseContext()).setUserPrefBoolean(Preferences.PREF_ISVIP, true);
                AppUtil.Toast(this, getString(R.string.premium_bought), "success");
                finish();
            } else {
                AppUtil.Toast(this, getString(R.string.purchase_failed), "error");
            }
        });
    }
}
