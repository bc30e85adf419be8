/* Stand-in for the host SDK framework com.bzsuper.sdk, which the game ships: not this project's code. */
package com.bzsuper.sdk;

public class PayParams {

    private String orderID;
    private String serverId;
    private int price;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
