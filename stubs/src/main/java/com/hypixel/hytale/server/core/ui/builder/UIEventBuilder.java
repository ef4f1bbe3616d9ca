// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.LinkedHashMap;
import java.util.Map;

/** The page's event bindings: selector to the data its event sends. */
public class UIEventBuilder {
    public final Map<String, EventData> bindings = new LinkedHashMap<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) { bindings.put(selector, data); }
}
