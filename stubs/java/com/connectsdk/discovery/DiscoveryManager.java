// Stand-in for the Connect SDK's DiscoveryManager (not served here). Every ten seconds it runs an
// SSDP search for the registered RokuService's search target, reads each answering device's name
// and model from its device-info, and tells its listeners which devices were added, updated or
// removed, or that the search failed. A listener added later is told of the devices known so far.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;

import org.w3c.dom.Document;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class DiscoveryManager {
    private static final long RESCAN_MILLIS = 10000;
    private static DiscoveryManager instance;

    private final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private SSDPDiscoveryProvider provider;
    private volatile boolean running;

    private DiscoveryManager() {
    }

    public static synchronized void init(Context context) {
        if (instance != null) instance.running = false;
        instance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        // A missing init throws IllegalStateException in this stub, where the Connect SDK throws
        // an Error with the same message.
        if (instance == null) throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    /**
     * Both class arguments are ignored in this stub, which always searches for RokuService's
     * target with its own SSDP provider; the Connect SDK creates the service and provider from the
     * classes given.
     */
    public void registerDeviceService(Class<RokuService> deviceClass, Class<SSDPDiscoveryProvider> discoveryClass) {
        provider = new SSDPDiscoveryProvider(RokuService.SEARCH_TARGET);
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
        for (ConnectableDevice device : devices.values()) listener.onDeviceAdded(this, device);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        running = true;
        Thread thread = new Thread(() -> {
            while (running) {
                scan();
                try {
                    Thread.sleep(RESCAN_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "discovery");
        thread.setDaemon(true);
        thread.start();
    }

    private void scan() {
        Map<String, ConnectableDevice> found = new HashMap<>();
        try {
            for (String location : provider.search()) {
                URL url = new URL(location);
                Document info = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new URL(url, "query/device-info").toString());
                found.put(location, new ConnectableDevice(url.getHost(), text(info, "user-device-name"),
                        text(info, "model-name"), new RokuService(new URL(url, "/").toString())));
            }
        } catch (Exception e) {
            for (DiscoveryManagerListener l : listeners) l.onDiscoveryFailed(this, new ServiceCommandError(e.toString()));
            return;
        }
        for (Map.Entry<String, ConnectableDevice> entry : found.entrySet()) {
            ConnectableDevice known = devices.get(entry.getKey());
            if (known == null) {
                devices.put(entry.getKey(), entry.getValue());
                for (DiscoveryManagerListener l : listeners) l.onDeviceAdded(this, entry.getValue());
            } else if (known.update(entry.getValue())) {
                for (DiscoveryManagerListener l : listeners) l.onDeviceUpdated(this, known);
            }
        }
        for (String location : devices.keySet()) {
            if (!found.containsKey(location)) {
                ConnectableDevice gone = devices.remove(location);
                for (DiscoveryManagerListener l : listeners) l.onDeviceRemoved(this, gone);
            }
        }
    }

    private static String text(Document document, String tag) {
        return document.getElementsByTagName(tag).getLength() == 0 ? null
                : document.getElementsByTagName(tag).item(0).getTextContent();
    }
}
