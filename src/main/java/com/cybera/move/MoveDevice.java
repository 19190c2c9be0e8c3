/*
 * Device record that Gson fills from reply JSON by its public field names.
 */
package com.cybera.move;

import java.util.ArrayList;

public class MoveDevice {
    public ArrayList<String> features;
    public String version;
    public String account;
    public String camera_id;
    public String type;
    public String device_id;
    public String id;
    public CameraParms parms;
}
