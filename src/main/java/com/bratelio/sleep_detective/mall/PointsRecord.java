/*
 * One points history entry in the pages getPointsRecords returns.
 */
package com.bratelio.sleep_detective.mall;

public class PointsRecord {
    public long id;
    public int type;
    public int amount;
    public String description;
    public long relatedId;
    public String createdAt;
}
