// Stand-in of the game server API, not the real game server (see README).
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

/** The page's commands in order, each {kind, selector, value}. */
public class UICommandBuilder {
    public final List<String[]> commands = new ArrayList<>();

    public void append(String document) { append("", document); }

    public void append(String selector, String document) { commands.add(new String[] {"append", selector, document}); }

    public void appendInline(String selector, String markup) { commands.add(new String[] {"appendInline", selector, markup}); }

    public void set(String selector, String value) { commands.add(new String[] {"set", selector, value}); }

    public void set(String selector, Message value) { set(selector, value.toString()); }

    public void clear(String selector) { commands.add(new String[] {"clear", selector, ""}); }
}
