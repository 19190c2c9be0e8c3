/*
 * Service entry read from reply JSON, whose lists start empty when Gson builds it through the
 * implicit no-argument constructor.
 */
package com.cybera.move;

import java.util.ArrayList;
import java.util.List;

public class MoveService {
    public String type;
    public String id;

    public List<String> features = new ArrayList<>();
    public List<MoveSubscription> subscriptions = new ArrayList<>();
    public int channel;
    public String name;
    public List<MoveServiceAddress> addresses = new ArrayList<>();
    public String parent;

    /**
     * Returns the address of the first entry typed "camera" or "channel", ignoring case, and null
     * when none match. For [channel "x", camera "y"] it gives "x". A null addressType throws.
     */
    public String getCameraAddress() {
        String address = null;
        for (MoveServiceAddress addr : addresses) {
            if (addr.addressType.equalsIgnoreCase("camera")) {
                address = addr.address;
                break;
            } else if (addr.addressType.equalsIgnoreCase("channel")) {
                address = addr.address;
                break;
            }
        }
        return address;
    }
}
