package com.norratro.utils;

/**
 * Marker for SDK classes whose names must survive obfuscation (apps reach them by name).
 */
public interface noSdkProguardInterface {
}
