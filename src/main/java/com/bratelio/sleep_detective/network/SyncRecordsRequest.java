/*
 * Holds a list of ServerSleepRecord objects, stored exactly as passed in.
 */
package com.bratelio.sleep_detective.network;

import java.util.List;

public class SyncRecordsRequest {
    public List<ServerSleepRecord> records;

    public SyncRecordsRequest(List<ServerSleepRecord> records) { this.records = records; }
}
