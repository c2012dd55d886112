/*
 * Holds a string-to-string settings map, stored exactly as passed in.
 */
package com.bratelio.sleep_detective.network;

import java.util.Map;

public class SyncSettingsRequest {
    public Map<String, String> settings;

    public SyncSettingsRequest(Map<String, String> settings) { this.settings = settings; }
}
