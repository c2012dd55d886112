/*
 * Reply to getPointsBalance; PointsManager.refreshBalance caches its balance field.
 */
package com.bratelio.sleep_detective.mall;

/** 积分余额 DTO */
public class PointsBalance {
    public int balance;
}
