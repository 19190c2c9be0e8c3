package com.cybera.move;

import java.util.List;

/**
 * What the server gave on "register": see MoveClient.getCurrentRegistration.
 */
public class MoveRegistration {
    public String registrationId;
    public String accountId;
    public String username;
    public String tn;
    public List<MoveService> services;
}
