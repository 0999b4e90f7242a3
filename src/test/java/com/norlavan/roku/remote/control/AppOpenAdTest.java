/*
 * Checks the app-open ad path. The manifest's content providers are created by hand, MainActivity
 * is started, and the activity is then sent to the background and back while the main looper is
 * advanced. Three pieces of RemoteApplication state are read in order: mLastFullAdShownDate stays
 * null after the first launch, appJustEnteredBackground turns true once the app is stopped, and
 * after restart and resume the flag is cleared and an ad date is set.
 */
package com.norlavan.roku.remote.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.norlavan.roku.remote.control.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Alone in its class (so its own JVM): ProcessLifecycleOwner follows the JVM's first app only. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {
    @Test
    public void returningFromTheBackgroundShowsTheFullScreenAd() throws Exception {
        RemoteApplication app = RemoteApplication.getInstance();
        // Robolectric creates no provider on its own: create those the manifest declares, as Android does
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider class named in the manifest is loaded by name and registered under its
            // declared authority.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Advancing one second lets work posted during startup run; the null date then shows the
        // first launch itself brings no full-screen ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(app.mLastFullAdShownDate);

        controller.pause().stop();
        // ProcessLifecycleOwner posts its background events with a delay, so the looper is moved
        // forward a full second before the flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(app.appJustEnteredBackground);

        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.appJustEnteredBackground);
        assertNotNull(app.mLastFullAdShownDate);
    }
}
