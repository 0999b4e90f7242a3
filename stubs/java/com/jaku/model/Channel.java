// Stand-in for jaku's Channel (not served here): a Roku channel's id and name.
package com.jaku.model;

public class Channel {
    private final String id;
    private final String name;

    public Channel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
