/*
 * Carries a single event string that EventBus subscribers compare against REMOVE_ADS.
 */
package com.norlavan.roku.remote.control.iap;

public class MessageEvent {
    public static final String REMOVE_ADS = "REMOVE_ADS";
    public String event = "";

    public MessageEvent(String event) {
        this.event = event;
    }
}
