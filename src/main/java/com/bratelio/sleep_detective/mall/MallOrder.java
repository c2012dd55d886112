/*
 * Order data returned by createMallOrder, getMallOrderDetail and the pages of getMallOrders in
 * ApiService, covering product, points, status, shipping and receiver fields.
 */
package com.bratelio.sleep_detective.mall;

public class MallOrder {
    public long orderId;
    public String orderNo;
    public long productId;
    public String productName;
    public String productImage;
    public int points;
    public int status;
    public String expressCompany;
    public String expressNo;
    public String receiverName;
    public String receiverPhone;
    public String receiverAddr;
    public String createdAt;
    public String shippedAt;
    public String statusText;
    public int balance;
}
