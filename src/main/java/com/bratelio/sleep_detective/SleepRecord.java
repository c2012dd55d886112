/*
 * Plain serializable holder for one row of the records table: start and end times, score, event
 * counts, client id and sync flag.
 */
package com.bratelio.sleep_detective;

import java.io.Serializable;

public class SleepRecord implements Serializable {
    public long id;
    public long startTime;
    public long endTime;
    public int score;
    public int snoreCount;
    public int talkCount;
    public int turnCount;
    public int wakeCount;
    public int coughCount;
    public int apneaCount; // 呼吸暂停次数
    public String clientId; // 记录编号
    public boolean synced; // 是否已同步到服务端
    
    public long getDurationMillis() {
        // A record whose end precedes its start reports 0, never a negative duration.
        return Math.max(0, endTime - startTime);
    }
}
