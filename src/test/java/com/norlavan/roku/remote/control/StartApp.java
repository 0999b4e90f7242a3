/*
 * Drives the app end to end for a person to look at rather than to assert on. It starts a local
 * RokuDevice and launches whatever activity the manifest names for the launcher. It prints the
 * screen's title, status, home items and channels, connects the first Roku the cast picker offers,
 * prints again, and writes a PNG of the window. The print helper runs before and after connecting
 * so the two listings can be compared. waitFor drives the main looper between steps because
 * discovery and channel loading finish on posted work.
 */
package com.norlavan.roku.remote.control;

import static com.norlavan.roku.remote.control.Fixtures.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaku.model.Channel;
import com.norlavan.roku.remote.control.adapter.HomeViewAdapter;
import com.norlavan.roku.remote.control.adapter.NewChannelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import roku.RokuDevice;

/**
 * The start, not a test (the test command leaves it out): starts a stand-in Roku with three
 * channels, runs the app as Android does (the application from the manifest, then the launcher
 * activity), prints the main screen, picks the Roku with the cast button as a user would, prints
 * the main screen again and saves it as target/main-screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        RokuDevice roku = Fixtures.rokus(new String[]{"YN00A1,Living room,Roku Ultra"}, "12,Netflix", "837,YouTube", "2285,Hulu");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the launch intent's component, so the run follows the
        // manifest instead of naming MainActivity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        print(activity);

        activity.findViewById(R.id.btnCast).performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.listDevices);
        waitFor(() -> devices.getAdapter().getCount() > 0);
        // Row 0 is the only Roku here, since one device was started.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        RecyclerView channels = activity.findViewById(R.id.recyclerChannels);
        // At least three items: the three channels plus any ad slot the adapter adds, so the count
        // may be higher than three.
        waitFor(() -> channels.getAdapter().getItemCount() >= 3);
        Thread.sleep(1000); // the channel icons
        print(activity);

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so the decor view must be laid out
        // first.
        waitFor(() -> screen.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        roku.stop();
    }

    private static void print(Activity activity) {
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.tvStatus)).getText());
        HomeViewAdapter home = (HomeViewAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
        for (int i = 0; i < home.getItemCount(); i++) {
            // Home rows that carry a native ad are printed as (ad) instead of their text.
            System.out.println("Home item: " + (home.mItems.get(i).unifiedNativeAd != null ? "(ad)" : home.mItems.get(i).text));
        }
        NewChannelAdapter channels = (NewChannelAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerChannels)).getAdapter();
        for (int i = 0; i < channels.getCount(); i++) {
            Channel channel = channels.getItem(i);
            // A null channel from getItem marks the ad slot in the channel list.
            System.out.println("Channel: " + (channel == null ? "(ad)" : channel.getId() + " " + channel.getName()));
        }
    }
}
