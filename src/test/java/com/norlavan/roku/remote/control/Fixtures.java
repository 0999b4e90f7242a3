package com.norlavan.roku.remote.control;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import roku.RokuDevice;

/** Test helpers: the Roku stand-in on the ssdp.address port, and waiting on the main looper. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Starts stand-in Rokus: each device is "serial,name,model"; each channel "id,name". */
    public static RokuDevice rokus(String[] devices, String... channels) throws Exception {
        String address = System.getProperty("ssdp.address");
        List<String> args = new ArrayList<>(Arrays.asList("--ssdp", address.substring(address.lastIndexOf(':') + 1)));
        for (String device : devices) args.addAll(Arrays.asList("--device", "0," + device));
        for (String channel : channels) args.addAll(Arrays.asList("--channel", channel));
        return RokuDevice.start(args.toArray(new String[0]));
    }

    /** Runs the main looper's posted work until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }
}
