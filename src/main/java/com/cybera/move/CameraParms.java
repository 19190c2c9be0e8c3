package com.cybera.move;

/**
 * A device's parameters. Gson fills it; nothing reads a member of it.
 */
public class CameraParms {
}
