/*
 * Checks the purchase screen with the billing answer first unpaid and then paid, and checks the
 * six items of the dashboard drawer. The paid answer is switched on by
 * StoreBilling.answerPaidForTest, which the base class resets to unpaid after each test. Drawer
 * items are tapped through the list adapter and judged by the intent each one starts.
 */
package com.synonia.plustalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.synonia.plustalker.billing.StoreBilling;
import com.synonia.plustalker.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Buying premium, and the drawer's items.
 */
public class PremiumAndDrawerTest extends AppTestBase {

    @Test
    public void anUnpaidPurchaseChangesNothingAndAPaidOneMakesThePremiumUser() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // All three plans fail the same way while unpaid: they show the failure toast, set no
        // premium flag, and leave the screen open.
        for (int plan : new int[]{R.id.premiumWeekly, R.id.premiumMonthly, R.id.premiumYearly}) {
            premium.findViewById(plan).performClick();
            assertEquals(app.getString(R.string.purchase_failed), lastToast());
            assertFalse(prefs.getPrefBoolean(Preferences.PREF_ISVIP, false));
        }
        assertFalse(premium.isFinishing());

        StoreBilling.answerPaidForTest(true);
        // With paid answered, a single weekly tap sets PREF_ISVIP, shows premium_bought and
        // finishes the screen.
        premium.findViewById(R.id.premiumWeekly).performClick();
        assertTrue(prefs.getPrefBoolean(Preferences.PREF_ISVIP, false));
        assertEquals(app.getString(R.string.premium_bought), lastToast());
        assertTrue(premium.isFinishing());
    }

    /**
     * Builds the row view from the adapter because performItemClick needs one. It then returns the
     * next started activity intent, or null if nothing started.
     */
    private Intent tap(MainActivity main, int position) {
        ListView items = main.findViewById(R.id.navList);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachDrawerItemStartsItsIntent() throws Exception {
        MainActivity main = openDashboard();
        assertEquals(6, ((ListView) main.findViewById(R.id.navList)).getAdapter().getCount());

        assertEquals(PremiumActivity.class.getName(), tap(main, 0).getComponent().getClassName());
        assertEquals("market://details?id=com.synonia.plustalker", tap(main, 1).getDataString());

        // The contact item starts a chooser, and the mail intent sits in its EXTRA_INTENT.
        Intent mail = tap(main, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.contact_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals(app.getString(R.string.privacyPolicyUrl), tap(main, 3).getDataString());
        assertEquals(app.getString(R.string.termsUsageUrl), tap(main, 4).getDataString());
        Intent share = tap(main, 5);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.synonia.plustalker"));

        // Once premium, the first item shows the premium_exist toast.
        becomePremium();
        tap(main, 0);
        assertEquals(app.getString(R.string.premium_exist), lastToast());
    }
}
