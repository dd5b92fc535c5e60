package com.tellevel;

public class TelleVel {
    static {
        // Loads libtellevel when the class initializes; if the library is missing, class
        // initialization fails before any native method can run.
        System.loadLibrary("tellevel");
    }

    public native int tellevelInit(String str);

    public native int tellevelDeInit();

    public native int tellevelReInit();

    public native String tellevelGetPlayerIp();

    public native String tellevelGetPlayerMac();

    public native int tellevelSetPortConflictStatus(int i);

    public native int tellevelGetTcpPortAfterChange(int i);
}
