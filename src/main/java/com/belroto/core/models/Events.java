package com.belroto.core.models;

import java.util.HashMap;

/**
 * The channel's event tracking settings by name (the ping "url" among them).
 */
public class Events {
    public HashMap<String, String> eventObjects = new HashMap<>();
}
