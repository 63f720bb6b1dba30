package com.norratro.utils;

/**
 * Marker for classes whose names must survive obfuscation (they are reached by name).
 */
public interface noProguardInterface {
}
