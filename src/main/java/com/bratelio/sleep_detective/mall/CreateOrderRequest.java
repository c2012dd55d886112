/*
 * Carries the product id and the receiver's name, phone and address that createMallOrder in
 * ApiService posts as the body of a new mall order.
 */
package com.bratelio.sleep_detective.mall;

/** 创建订单请求 */
public class CreateOrderRequest {
    public long productId;
    public String receiverName;
    public String receiverPhone;
    public String receiverAddr;

    public CreateOrderRequest(long productId, String receiverName, String receiverPhone, String receiverAddr) {
        this.productId = productId;
        this.receiverName = receiverName;
        this.receiverPhone = receiverPhone;
        this.receiverAddr = receiverAddr;
    }
}
