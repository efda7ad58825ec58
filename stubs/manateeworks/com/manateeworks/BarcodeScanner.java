// Stand-in for the barcode decoder library (not the real decoder; it decodes nothing): a store of the
// settings that the camera commands make, process-wide as the library's are.
package com.manateeworks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BarcodeScanner {
    private static int activeCodes;
    private static final Map<Integer, Integer> activeSubcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static final Map<Integer, Integer> minLengths = new HashMap<>();
    private static final Map<String, Integer> params = new HashMap<>();
    private static int direction;
    private static int level;
    private static int duplicatesTimeout;
    private static final String deviceId = UUID.randomUUID().toString();

    public static synchronized int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static synchronized void MWBenableCode(int codeMask) {
        activeCodes |= codeMask;
    }

    public static synchronized void MWBdisableCode(int codeMask) {
        activeCodes &= ~codeMask;
    }

    public static synchronized int MWBgetActiveSubcodes(int codeMask) {
        return activeSubcodes.getOrDefault(codeMask, 0);
    }

    public static synchronized void MWBenableSubcode(int codeMask, int subcodeMask) {
        activeSubcodes.put(codeMask, MWBgetActiveSubcodes(codeMask) | subcodeMask);
    }

    public static synchronized void MWBdisableSubcode(int codeMask, int subcodeMask) {
        activeSubcodes.put(codeMask, MWBgetActiveSubcodes(codeMask) & ~subcodeMask);
    }

    public static synchronized int MWBgetFlags(int codeMask) {
        return flags.getOrDefault(codeMask, 0);
    }

    public static synchronized void MWBenableFlag(int codeMask, int flag) {
        flags.put(codeMask, MWBgetFlags(codeMask) | flag);
    }

    public static synchronized void MWBdisableFlag(int codeMask, int flag) {
        flags.put(codeMask, MWBgetFlags(codeMask) & ~flag);
    }

    public static synchronized void MWBsetMinLength(int codeMask, int minLength) {
        minLengths.put(codeMask, minLength);
    }

    /** Not called by the camera commands: lets a caller see the minimum length that was set. */
    public static synchronized int MWBgetMinLength(int codeMask) {
        return minLengths.getOrDefault(codeMask, 0);
    }

    public static synchronized int MWBgetParam(int codeMask, int paramId) {
        return params.getOrDefault(codeMask + ":" + paramId, 0);
    }

    public static synchronized void MWBsetParam(int codeMask, int paramId, int value) {
        params.put(codeMask + ":" + paramId, value);
    }

    public static synchronized void MWBsetDirection(int dir) {
        direction = dir;
    }

    public static synchronized void MWBsetLevel(int lvl) {
        level = lvl;
    }

    public static synchronized void MWBsetDuplicatesTimeout(int timeout) {
        duplicatesTimeout = timeout;
    }

    public static String MWBgetDeviceID() {
        return deviceId;
    }
}
