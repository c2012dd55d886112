/*
 * Wraps one phone number string, set once by the constructor.
 */
package com.bratelio.sleep_detective.network;

public class SendCodeRequest {
    public String phone;

    public SendCodeRequest(String phone) { this.phone = phone; }
}
