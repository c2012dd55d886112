/*
 * Plain field holder filled by Gson. Its @SerializedName annotations repeat each field's own name,
 * so every JSON key equals the field name.
 */
package com.bratelio.sleep_detective.network;

import com.google.gson.annotations.SerializedName;

public class ServerSleepAidSound {
    public long id;
    public String name;
    public String nameEn;
    public String category;
    @SerializedName("soundType")
    public String soundType;
    public String ossUrl;
    public String coverUrl;
    public int durationSeconds;
    public String icon;
    public String color;
    /**
     * The flags are int rather than boolean, so numeric JSON values map onto them directly.
     */
    @SerializedName("isBuiltin")
    public int isBuiltin;
    public int sortOrder;
    @SerializedName("isEnabled")
    public int isEnabled;
}
