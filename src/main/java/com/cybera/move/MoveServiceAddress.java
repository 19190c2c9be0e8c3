package com.cybera.move;

/**
 * Gson fills this from a service's addresses. Field names are the wire keys.
 */
public class MoveServiceAddress {
    public String addressType;
    public String address;
}
