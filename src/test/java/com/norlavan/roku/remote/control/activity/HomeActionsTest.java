/*
 * Checks what tapping items of the main screen's home grid starts: the cast settings after a
 * full-screen ad, the content picker for video, photo or audio, and the premium screen when the
 * configured action count calls for it. tapHomeItem is shared with CastPhotoTest. nextStarted
 * turns the next started intent into "action type" so one assertion checks both. The tests steer
 * the app through RemoteApplication state: ACTION_COUNT in the config, mLastFullAdShownDate and
 * mTempHideAds.
 */
package com.norlavan.roku.remote.control.activity;

import static com.norlavan.roku.remote.control.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;
import com.norlavan.roku.remote.control.adapter.HomeItem;
import com.norlavan.roku.remote.control.adapter.HomeViewAdapter;
import com.norlavan.roku.remote.control.iap.UpgradedToPremiumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class HomeActionsTest {
    private final RemoteApplication app = RemoteApplication.getInstance();

    /** Taps the home grid's item with this id, as a user does. */
    static void tapHomeItem(MainActivity activity, int itemId) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        HomeViewAdapter home = (HomeViewAdapter) grid.getAdapter();
        // Five items are four actions plus the ad row; once position 4 has a view holder every row
        // is laid out, so the lookups below find a holder. With the ad row gone the grid holds
        // four and this wait times out.
        waitFor(() -> home.getItemCount() == 5 && grid.findViewHolderForAdapterPosition(4) != null);
        for (int i = 0; i < home.getItemCount(); i++) {
            if (home.mItems.get(i).item_id == itemId) grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
    }

    private static String nextStarted(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getType();
    }

    @Test
    public void mirroringOpensTheCastSettingsAfterTheAd() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapHomeItem(activity, HomeItem.SCREEN_MIRRORING_ITEM);
        assertNotNull(app.mLastFullAdShownDate);
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theFullScreenAdComesOnTheFourthActionUnlessAdsAreHidden() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts the action count at 2, so the second tap below is the one that brings the ad.
        RemoteApplication.putConfigKeyValue("ACTION_COUNT", 2);
        tapHomeItem(activity, HomeItem.VIDEO_ITEM);
        assertNull(app.mLastFullAdShownDate);
        assertEquals(Intent.ACTION_GET_CONTENT + " video/*", nextStarted(activity));

        // the fourth: the ad, then the video action, which now offers premium first (n_action_count 3)
        tapHomeItem(activity, HomeItem.VIDEO_ITEM);
        assertNotNull(app.mLastFullAdShownDate);
        assertEquals(HomeItem.VIDEO_ITEM, shadowOf(activity).getNextStartedActivity().getIntExtra("ACTION_KEY", -1));

        // Clearing the date lets the next assertion tell whether a new ad was shown; mTempHideAds
        // then suppresses it.
        app.mLastFullAdShownDate = null;
        app.mTempHideAds = true;
        tapHomeItem(activity, HomeItem.AUDIO_ITEM);
        assertNull(app.mLastFullAdShownDate);
        assertEquals(4, app.getItemCountClick());
        assertEquals(Intent.ACTION_GET_CONTENT + " audio/*", nextStarted(activity));
    }

    @Test
    public void thePremiumScreenComesBeforeAnActionAndHandsItBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An action count of 5 makes the first tap open the premium screen for a result instead of
        // the picker.
        RemoteApplication.putConfigKeyValue("ACTION_COUNT", 5);
        tapHomeItem(activity, HomeItem.PHOTO_ITEM);
        ShadowActivity.IntentForResult premium = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UpgradedToPremiumActivity.class.getName(), premium.intent.getComponent().getClassName());
        assertEquals(HomeItem.PHOTO_ITEM, premium.intent.getIntExtra("ACTION_KEY", -1));

        // Built from the same intent, so the premium screen sees the ACTION_KEY extra.
        UpgradedToPremiumActivity screen = Robolectric.buildActivity(UpgradedToPremiumActivity.class, premium.intent).setup().get();
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());
        // Hands the premium screen's result back to the main screen, as Android would on its
        // return.
        shadowOf(activity).receiveResult(premium.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", nextStarted(activity));
    }
}
