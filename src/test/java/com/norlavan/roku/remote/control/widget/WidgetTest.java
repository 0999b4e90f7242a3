/*
 * Checks the home-screen widget against two RokuDevice instances shared by the class. A widget is
 * created through ShadowAppWidgetManager and its device text read with widgetText; tap waits for
 * both Rokus in a device list and clicks the row with the given title. One test configures the
 * widget through AppWidgetConfigure, first leaving without a choice and then picking Den, and
 * checks the result, the redrawn text and the launch of MainActivity from the widget. The other
 * picks a Roku in the main screen's cast picker and checks that the widget follows.
 */
package com.norlavan.roku.remote.control.widget;

import static com.norlavan.roku.remote.control.Fixtures.rokus;
import static com.norlavan.roku.remote.control.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.activity.AppWidgetConfigure;
import com.norlavan.roku.remote.control.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import roku.RokuDevice;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static RokuDevice roku;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @BeforeClass
    public static void startRokus() throws Exception {
        roku = rokus(new String[]{"SER1,Den,X1", "SER2,Bedroom,Y2"});
    }

    @AfterClass
    public static void stopRokus() {
        roku.stop();
    }

    private String widgetText(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.tvWidgetDevice)).getText().toString();
    }

    /** Waits for both Rokus in the list and taps the one with this name. */
    private static void tap(ListView list, String name) throws Exception {
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Rows are matched by title since discovery order is not fixed; the bound of 2 matches the
        // wait above.
        for (int i = 0; i < 2; i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            if (text.getText().toString().equals(name)) list.performItemClick(text, i, i);
        }
        // Runs the work posted by the click, so the result and the widget views are updated before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configuringAWidgetConnectsThePickedRoku() throws Exception {
        int id = widgets.createWidget(RokuAppWidgetProvider.class, R.layout.widget_roku);
        assertEquals("Not connected", widgetText(id));
        // The configure intent carries the widget id, which the screen must hand back in its
        // result.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // recreated, as on a rotation, the screen still holds one device list
        AppWidgetConfigure left = Robolectric.buildActivity(AppWidgetConfigure.class, configure).setup().recreate().get();
        assertEquals(1, left.getSupportFragmentManager().getFragments().size());
        // Finishing without a pick must leave the result cancelled.
        left.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());

        AppWidgetConfigure screen = Robolectric.buildActivity(AppWidgetConfigure.class, configure).setup().get();
        tap(screen.findViewById(R.id.listDevices), "Den (X1)");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Den (X1)", widgetText(id));
        // Clicking the widget's root starts MainActivity, seen as the application's next started
        // activity.
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingAnotherRokuInTheMainScreenRedrawsTheWidget() throws Exception {
        int id = widgets.createWidget(RokuAppWidgetProvider.class, R.layout.widget_roku);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnCast).performClick();
        // Picking Bedroom from the main screen is enough to redraw the widget; no configure screen
        // is involved.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.listDevices), "Bedroom (Y2)");
        assertEquals("Bedroom (Y2)", widgetText(id));
    }
}
