/*
 * Product entry carried in the pages that getMallProducts in ApiService returns.
 */
package com.bratelio.sleep_detective.mall;

/** 积分商城商品 DTO */
public class MallProduct {
    public long id;
    public String name;
    public String description;
    public String imageUrl;
    public int points;
    public int stock;
}
