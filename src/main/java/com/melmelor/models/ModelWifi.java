package com.melmelor.models;

/**
 * A scanned Wi-Fi network: its SSID and its signal level (0..100).
 */
public class ModelWifi {
    private String name;
    private int level;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
