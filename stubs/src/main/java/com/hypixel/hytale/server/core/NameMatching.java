
package com.hypixel.hytale.server.core;

public enum NameMatching { EXACT_IGNORE_CASE }
