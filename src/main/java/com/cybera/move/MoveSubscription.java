package com.cybera.move;

/**
 * Gson fills this from a service's subscriptions. Field names are the wire keys.
 */
public class MoveSubscription {
    public String type;
    public String status;

    public MoveSubscription(String type) {
        this.type = type;
    }
}
