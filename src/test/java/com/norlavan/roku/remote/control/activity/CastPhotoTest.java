/*
 * Follows a photo from the home grid's photo item to the TV. The first pick is cancelled and must
 * open no dialog. The second returns a file URI, after which the cast picker opens and the one
 * Roku is chosen. Three results are then checked: the Roku received an image input request whose u
 * parameter points at port 8767 under /pics, the app's local copy has the photo's bytes, and that
 * URL serves them, while the root and /preferences.json answer 403.
 */
package com.norlavan.roku.remote.control.activity;

import static com.norlavan.roku.remote.control.Fixtures.rokus;
import static com.norlavan.roku.remote.control.Fixtures.waitFor;
import static com.norlavan.roku.remote.control.activity.HomeActionsTest.tapHomeItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.RemoteApplication;
import com.norlavan.roku.remote.control.adapter.HomeItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import roku.RokuDevice;

/** Alone in its class (so its own JVM): the app's web server binds port 8767 once a JVM. */
@RunWith(RobolectricTestRunner.class)
public class CastPhotoTest {
    /**
     * Shared by the class's one test, started once before it and stopped after it.
     */
    private static RokuDevice roku;
    private final RemoteApplication app = RemoteApplication.getInstance();

    @BeforeClass
    public static void startRoku() throws Exception {
        roku = rokus(new String[]{"SER1,Den,X1"});
    }

    @AfterClass
    public static void stopRoku() {
        roku.stop();
    }

    @Test
    public void aPickedPhotoIsServedAndItsUrlGoesToTheTv() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapHomeItem(activity, HomeItem.PHOTO_ITEM);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.intent.getAction() + " " + pick.intent.getType());
        // A cancelled pick carries no data, and no dialog may follow it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        tapHomeItem(activity, HomeItem.PHOTO_ITEM);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        File photo = new File(app.getCacheDir(), "beach.jpg");
        // The content is arbitrary: only byte equality with the copies is checked below.
        FileUtils.writeStringToFile(photo, "photo bytes", "UTF-8");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewBottomSheetDevicePicker);
        ListView tvs = ShadowDialog.getLatestDialog().findViewById(R.id.listDevices);
        waitFor(() -> tvs.getAdapter().getCount() == 1);
        tvs.performItemClick(tvs.getAdapter().getView(0, null, tvs), 0, 0);

        // Each recorded request reads as serial, method and path; %3A and %2F are the URL-encoded
        // ':' and '/' of the photo's address.
        waitFor(() -> roku.requests.stream().anyMatch(r -> r.startsWith("SER1 POST /input?t=image&u=http")
                && r.endsWith("%3A8767%2Fpics%2Fbeach.jpg")));
        byte[] expected = FileUtils.readFileToByteArray(photo);
        // The picked file must be copied into the app's image path under the same name.
        assertArrayEquals(expected, FileUtils.readFileToByteArray(new File(RemoteApplication.getLocalImagePathForFileName("beach.jpg"))));
        assertArrayEquals(expected, IOUtils.toByteArray(new URL("http://127.0.0.1:8767/pics/beach.jpg")));
        // nothing else of the app's files is served: no listing, no preferences
        for (String path : new String[]{"/", "/preferences.json"}) {
            // The path is passed as the assertion message, so a failure names which request was
            // not refused.
            assertEquals(path, 403, ((HttpURLConnection) new URL("http://127.0.0.1:8767" + path).openConnection()).getResponseCode());
        }
    }
}
