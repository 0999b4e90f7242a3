package com.norlavan.roku.remote.control.model;

/**
 * A Roku as the app keeps it. host is the base URL of its ECP service, taken from the LOCATION of
 * its SSDP answer (for example http://192.168.1.20:8060/), so requests go to the device that
 * answered.
 */
public class Device {
    private String serialNumber;
    private String userDeviceName;
    private String modelName;
    private String customUserDeviceName;
    private String host;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getUserDeviceName() {
        return userDeviceName;
    }

    public void setUserDeviceName(String userDeviceName) {
        this.userDeviceName = userDeviceName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getCustomUserDeviceName() {
        return customUserDeviceName;
    }

    public void setCustomUserDeviceName(String customUserDeviceName) {
        this.customUserDeviceName = customUserDeviceName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The custom name wins. If the user name is null or empty, the model name is used. Otherwise
     * this is "user name (model)", e.g. "Den (X1)".
     */
    public String getDisplayName() {
        String modelName = getModelName();
        String userDeviceName = getUserDeviceName();
        String customUserDeviceName = getCustomUserDeviceName();
        String displayName;
        if (!(customUserDeviceName == null || customUserDeviceName.equals(""))) {
            displayName = customUserDeviceName;
        } else if ((userDeviceName == null) || userDeviceName.isEmpty())
            displayName = modelName;
        else {
            displayName = userDeviceName + " (" + modelName + ")";
        }
        return displayName;
    }
}
