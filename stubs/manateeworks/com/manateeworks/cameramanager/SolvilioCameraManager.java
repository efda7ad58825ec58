// Stand-in for the decoder library's camera manager (not the real one; no camera): the refocusing
// delay that the focus-time command sets.
package com.manateeworks.cameramanager;

public class SolvilioCameraManager {
    /** Milliseconds between refocusing attempts. */
    public static int REFOCUSING_DELAY = 2000;
}
