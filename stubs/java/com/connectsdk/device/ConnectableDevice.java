// Stand-in for the Connect SDK's ConnectableDevice (not served here): a TV that discovery found,
// with its address, names and the service that talks to it.
package com.connectsdk.device;

import com.connectsdk.service.RokuService;

public class ConnectableDevice {
    final String ipAddress;
    String friendlyName;
    String modelName;
    private final RokuService service;

    public ConnectableDevice(String ipAddress, String friendlyName, String modelName, RokuService service) {
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.service = service;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    /** The service, when it has the capability asked for; otherwise null. */
    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(service) ? capability.cast(service) : null;
    }

    /** Takes the names of a newer answer from the same device; true when one changed. */
    public boolean update(ConnectableDevice newer) {
        boolean changed = !String.valueOf(friendlyName).equals(newer.friendlyName)
                || !String.valueOf(modelName).equals(newer.modelName);
        friendlyName = newer.friendlyName;
        modelName = newer.modelName;
        return changed;
    }
}
