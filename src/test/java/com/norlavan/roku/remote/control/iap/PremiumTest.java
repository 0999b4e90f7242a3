/*
 * Checks the premium screen against the billing processor held by the IAP manager. The first test
 * prices three products and checks the prices shown. It then marks the no-ads product owned and
 * expects the screen to close, ads to be hidden and user_upgraded to be saved to the JSON
 * preference file. The second test sets no listings and expects the purchase info to be hidden and
 * a restore to find nothing.
 */
package com.norlavan.roku.remote.control.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final RemoteApplication app = RemoteApplication.getInstance();

    @Test
    public void buyingNoAdsClosesThePremiumScreenAndHidesAds() throws Exception {
        BillingProcessor billing = app.getIAPManager().getBillingProcessor();
        billing.setListing("onenoads", "$4.99");
        billing.setListing("sub.monthly", "$1.99");
        billing.setListing("sub.yearly.trial", "$9.99");
        assertFalse(app.shouldHideAds());
        assertFalse(RemoteApplication.getRootJSONObject().getBoolean("user_upgraded"));
        UpgradedToPremiumActivity screen = Robolectric.buildActivity(UpgradedToPremiumActivity.class).setup().get();
        // The yearly trial's listed price fills the trial line, and the monthly price is shown as
        // listed.
        assertEquals("Then $9.99 per year", ((TextView) screen.findViewById(R.id.tvTrialPrice)).getText().toString());
        assertEquals("$1.99", ((TextView) screen.findViewById(R.id.tvMonthlyPrice)).getText().toString());

        // No looper idle follows, so the assertions below expect the screen's reaction to have run
        // within this call.
        billing.setOwned("onenoads", false);

        assertTrue(screen.isFinishing());
        assertTrue(app.shouldHideAds());
        // Read from the file rather than from memory, so the flag must have been written out.
        String saved = FileUtils.readFileToString(new File(app.getJSONPreferencePath()), "UTF-8");
        assertTrue(new JSONObject(saved).getBoolean("user_upgraded"));
        assertFalse(app.showFulAdsNow());
    }

    @Test
    public void restoreWithNothingOwnedFindsNoPurchase() {
        UpgradedToPremiumActivity screen = Robolectric.buildActivity(UpgradedToPremiumActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_purchase_info).getVisibility());
        assertEquals("In app purchase is not ready. Please try later !", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_restore).performClick();
        // Runs the posted restore work so its toast is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No previous purchases were found.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.shouldHideAds());
    }
}
