/*
 * Exercises device discovery and selection against local RokuDevice instances started per test.
 * openPicker taps the cast button and takes the newest dialog as the picker; row renders one
 * adapter row and reads a text view from it. One test chooses a found Roku, which is stored as
 * connected, retitles the screen, sends two broadcasts and dismisses the picker. The others cover
 * a dismissed picker that stops tracking discovery, the tips and status when nothing answers, and
 * a rediscovered device that updates its stored row while keeping its custom name.
 */
package com.norlavan.roku.remote.control.activity;

import static com.norlavan.roku.remote.control.Fixtures.rokus;
import static com.norlavan.roku.remote.control.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;



import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.tasks.AvailableDevicesTask;
import com.norlavan.roku.remote.control.utils.DBUtils;
import com.norlavan.roku.remote.control.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import roku.RokuDevice;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {
    /**
     * JUnit builds a new instance for each test, so this stays null in the test that starts no
     * Roku, hence the null check in stopRokus.
     */
    private RokuDevice roku;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopRokus() {
        if (roku != null) roku.stop();
    }

    private BottomSheetDevicePicker openPicker(MainActivity activity) {
        activity.findViewById(R.id.btnCast).performClick();
        // The cast to BottomSheetDevicePicker throws if some other dialog is the latest one.
        return (BottomSheetDevicePicker) ShadowDialog.getLatestDialog();
    }

    private static String row(ListView list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void pickingAFoundRokuConnectsIt() throws Exception {
        roku = rokus(new String[]{"SER1,Den,X1", "SER2,Bedroom,Y2"});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomSheetDevicePicker picker = openPicker(activity);
        ListView list = picker.findViewById(R.id.listDevices);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(app.getString(R.string.devices_found), ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.GONE, picker.findViewById(R.id.tvTips).getVisibility());
        String first = row(list, 0, android.R.id.text1);
        // Discovery order is not fixed, so either device may be first.
        assertTrue(first.equals("Den (X1)") || first.equals("Bedroom (Y2)"));
        assertEquals("Not connected", row(list, 0, R.id.text3));
        // Index of Den: for example, if row 0 reads "Bedroom (Y2)", den is 1.
        int den = first.equals("Den (X1)") ? 0 : 1;

        list.performItemClick(list.getAdapter().getView(den, null, list), den, den);
        // Runs the work posted by the click before the stored device, title, toast and broadcasts
        // are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("SER1", PreferenceUtils.getConnectedDevice(app).getSerialNumber());
        assertEquals("Den (X1)", activity.getTitle().toString());
        assertEquals("Device Den Connected", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_use", true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Both broadcasts must be among those the application sent: the app's own device update
        // and the widget update.
        assertTrue(sent.stream().anyMatch(i -> "com.norlavan.roku.remote.control.UPDATE_DEVICE".equals(i.getAction())));
        assertTrue(sent.stream().anyMatch(i -> "android.appwidget.action.APPWIDGET_UPDATE".equals(i.getAction())));
        assertFalse(picker.isShowing());

        // after a restart of the app's screen, the picker marks the saved device as connected
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Den (X1)", again.getTitle().toString());
        ListView list2 = openPicker(again).findViewById(R.id.listDevices);
        waitFor(() -> list2.getAdapter().getCount() == 2);
        // Reuses the order seen in the first list to find Den, so it relies on the second
        // discovery listing the devices in the same order.
        assertEquals("Connected", row(list2, first.equals("Den (X1)") ? 0 : 1, R.id.text3));
        assertEquals("Not connected", row(list2, first.equals("Den (X1)") ? 1 : 0, R.id.text3));
    }

    @Test
    public void aClosedCastPickerNoLongerFollowsDiscovery() throws Exception {
        roku = rokus(new String[]{"SER1,Den,X1"});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two pickers are built directly: the first is dismissed once it lists the Roku, the
        // second stays open.
        NewBottomSheetDevicePicker closed = new NewBottomSheetDevicePicker(activity);
        closed.show();
        waitFor(() -> closed.pickerAdapter.getCount() == 1);
        closed.dismiss();
        NewBottomSheetDevicePicker open = new NewBottomSheetDevicePicker(activity);
        open.show();
        waitFor(() -> open.pickerAdapter.getCount() == 1);

        // Stopping the Roku must empty the open picker's list while the dismissed one keeps its
        // single row.
        roku.stop();
        waitFor(() -> open.pickerAdapter.getCount() == 0);
        assertEquals(1, closed.pickerAdapter.getCount());
    }

    @Test
    public void noRokuAnsweringShowsTheTips() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomSheetDevicePicker picker = openPicker(activity);
        TextView tips = picker.findViewById(R.id.tvTips);
        // Waits on the tips text, which is expected to start with "No devices found" once
        // discovery finds nothing.
        waitFor(() -> tips.getText().toString().startsWith("No devices found"));
        assertEquals(0, ((ListView) picker.findViewById(R.id.listDevices)).getAdapter().getCount());
        assertEquals(app.getString(R.string.no_devices_found), ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void savingADeviceAgainReplacesItsRow() throws Exception {
        roku = rokus(new String[]{"SER1,Den,X1"});
        Device old = new Device();
        old.setSerialNumber("SER1");
        old.setUserDeviceName("Old name");
        old.setCustomUserDeviceName("Living room");
        // A stored SER1 row with an old user name and a custom name, which the discovery below
        // must update.
        DBUtils.insertDevice(app, old);

        // Runs discovery on this thread with its flag set to true; the assertions below read the
        // database it leaves behind.
        List<Device> found = new AvailableDevicesTask(app, true).call();

        assertEquals(1, found.size());
        List<Device> saved = DBUtils.getAllDevices(app);
        assertEquals(1, saved.size());
        assertEquals("Den", saved.get(0).getUserDeviceName());
        // The discovered name replaces the user name, while the custom name set above still wins
        // as the display name.
        assertEquals("Living room", saved.get(0).getDisplayName());
        assertEquals(found.get(0).getHost(), saved.get(0).getHost());
        assertTrue(saved.get(0).getHost().startsWith("http://127.0.0.1:"));
        assertNull(DBUtils.getDevice(app, "SER2"));
    }
}
