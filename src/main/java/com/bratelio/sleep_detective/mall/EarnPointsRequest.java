/*
 * Holds the amount, description and related id that PointsManager.earnPoints sends as the body of
 * the earnPoints call.
 */
package com.bratelio.sleep_detective.mall;

/** 积分入账请求 */
public class EarnPointsRequest {
    public int amount;
    public String description;
    public long relatedId;

    public EarnPointsRequest(int amount, String description, long relatedId) {
        this.amount = amount;
        this.description = description;
        this.relatedId = relatedId;
    }
}
