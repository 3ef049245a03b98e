package com.evlalor.thebestofalanwalker;

/** Whether the device has a network, and whether it is Wi-Fi. */
public class NetworkStatus {
    // SKELETON(cache)
    public static boolean isAvailable() { throw new UnsupportedOperationException(); }
    public static boolean isWifi() { throw new UnsupportedOperationException(); }
}
