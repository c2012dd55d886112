/*
 * Plain field holder read and written by Gson. JSON keys match the field names except for two:
 * score maps to sleepScore and privacy maps to isPrivacy.
 */
package com.bratelio.sleep_detective.network;

import com.google.gson.annotations.SerializedName;

public class ServerSleepRecord {
    public String clientId;
    public String startTime;
    public String endTime;
    public int durationMinutes;
    public int apneaCount;
    public int snoreCount;
    public int coughCount;
    public int talkCount;
    public int turnCount;
    public int wakeCount;
    @SerializedName("sleepScore")
    public int score;
    @SerializedName("isPrivacy")
    public int privacy;
}
