/*
 * Reply to earnPoints; PointsManager caches balance and chooses its log line by alreadyEarned.
 */
package com.bratelio.sleep_detective.mall;

/** 积分入账结果 */
public class EarnPointsResult {
    public int earned;
    public int balance;
    public boolean alreadyEarned;
}
