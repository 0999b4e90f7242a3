/*
 * Checks the main screen once a Roku is connected, along with the home grid's ad row. One
 * RokuDevice with two channels serves the whole class. connectedMainScreen discovers it, stores it
 * and marks it connected through PreferenceUtils, and only then builds MainActivity, so the screen
 * starts already connected. The tests check the title, home items and channel list, that an
 * UPDATE_DEVICE broadcast makes the screen query the Roku's apps again, that tapping a channel
 * sends a launch request, and that the ad row leaves the grid once user_upgraded is set.
 */
package com.norlavan.roku.remote.control.activity;

import static com.norlavan.roku.remote.control.Fixtures.rokus;
import static com.norlavan.roku.remote.control.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;
import com.norlavan.roku.remote.control.adapter.ChannelItem;
import com.norlavan.roku.remote.control.adapter.HomeItem;
import com.norlavan.roku.remote.control.adapter.HomeViewAdapter;
import com.norlavan.roku.remote.control.adapter.NewChannelAdapter;
import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.tasks.AvailableDevicesTask;
import com.norlavan.roku.remote.control.utils.DBUtils;
import com.norlavan.roku.remote.control.utils.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.stream.Collectors;

import roku.RokuDevice;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static RokuDevice roku;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startRoku() throws Exception {
        roku = rokus(new String[]{"SER1,Den,X1"}, "12,Netflix", "837,YouTube");
    }

    @AfterClass
    public static void stopRoku() {
        roku.stop();
    }

    /** Connects the stand-in Roku as the picker does, then starts the main screen. */
    private MainActivity connectedMainScreen() throws Exception {
        // get(0) is the only Roku the class started.
        Device den = new AvailableDevicesTask(app, false).call().get(0);
        DBUtils.insertDevice(app, den);
        PreferenceUtils.setConnectedDevice(app, den.getSerialNumber());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView channels = activity.findViewById(R.id.recyclerChannels);
        // Three items: the two channels plus the ad slot at position 2, as checked below.
        waitFor(() -> channels.getAdapter().getItemCount() == 3);
        return activity;
    }

    @Test
    public void mainScreenShowsTheConnectedRokuAndItsChannels() throws Exception {
        MainActivity activity = connectedMainScreen();
        assertEquals("Den (X1)", activity.getTitle().toString());
        HomeViewAdapter home = (HomeViewAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
        // Ad rows are filtered out, so the check covers only the action tiles and their order.
        assertEquals(Arrays.asList("Screen mirroring", "Photo", "Video", "Audio"), home.mItems.stream()
                .filter(i -> i.item_id != HomeItem.NATIVE_ADS_ITEM).map(i -> i.text).collect(Collectors.toList()));
        NewChannelAdapter channels = (NewChannelAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerChannels)).getAdapter();
        assertEquals("Netflix", channels.getItem(0).getName());
        assertEquals("837", channels.getItem(1).getId());
        assertEquals(ChannelItem.NATIVE_ADS_ITEM, channels.getItemViewType(2));

        // Only requests made after the broadcast are searched, so a request made before it cannot
        // satisfy the wait.
        int requests = roku.requests.size();
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.norlavan.roku.remote.control.UPDATE_DEVICE").setPackage(app.getPackageName()));
        waitFor(() -> roku.requests.subList(requests, roku.requests.size()).contains("SER1 GET /query/apps"));
    }

    @Test
    public void tappingAChannelLaunchesItOnTheRoku() throws Exception {
        MainActivity activity = connectedMainScreen();
        RecyclerView channels = activity.findViewById(R.id.recyclerChannels);
        // Position 1 is YouTube, id 837, so the launch request below names it.
        waitFor(() -> channels.findViewHolderForAdapterPosition(1) != null);
        channels.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> roku.requests.contains("SER1 POST /launch/837"));
        // the default rule (show_ads_on_channel 1) puts the full-screen ad in front of each launch
        assertNotNull(RemoteApplication.getInstance().mLastFullAdShownDate);
    }

    @Test
    public void homeGridGetsOneFullWidthAdRowUntilTheUserIsPremium() throws Exception {
        // The controller is kept so the same activity can be paused and resumed after the upgrade.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        assertEquals(HomeItem.NATIVE_ADS_ITEM, grid.getAdapter().getItemViewType(1));
        // The ad row spans 4 while the tile after it spans 2.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(1));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(2));

        RemoteApplication.putConfigKeyValue("user_upgraded", true);
        // Pausing and resuming lets the activity read the upgraded flag again, after which the
        // grid is expected to hold four items.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getAdapter().getItemCount());
        // With the ad row gone, the photo tile moves up to position 1.
        assertEquals(HomeItem.PHOTO_ITEM, grid.getAdapter().getItemViewType(1));
    }
}
