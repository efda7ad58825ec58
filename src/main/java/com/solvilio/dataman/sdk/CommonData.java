/*
 * Static tables and flags that every camera command shares. commandGroups converts the starting
 * command of each later group into an enum ordinal when the class loads, so reordering
 * DmccCommands moves the group boundaries with it.
 */
package com.solvilio.dataman.sdk;

import android.os.Build;

/**
 * What every CameraCommands shares: the boundaries of the command groups in DmccCommands, the
 * decoder flags that option values index, the check-character states and the device's names.
 */
class CommonData
{
    /** First command of each group after the first, ascending. */
    static final int[] commandGroups = {
            DmccCommands.SYMBOL_EAN13.ordinal(),
            DmccCommands.C39_CHKCHAR.ordinal(),
            DmccCommands.C39_CODE_LENGTH.ordinal(),
            DmccCommands.DECODER_1D_SYMBOLORIENTATION.ordinal(),
            DmccCommands.TRIGGER_TYPE.ordinal(),
            DmccCommands.DECODER_REREAD_TIME.ordinal(),
            DmccCommands.C25_QZ_SIZE.ordinal()
    };

    /** Whether a check character is verified; the option commands only choose which. */
    static boolean MSI_CHKCHAR_STATE = true;
    /**
     * These flags are static and mutable, so a change made through one camera connector is seen by
     * every other one in the process.
     */
    static boolean C11_CHKCHAR_STATE = true;

    /** Decoder flags of the six MSI and the two Code 11 check-character options. */
    static final int[] MSI_CHKCHAR_OPTION = {0x10, 0x20, 0x40, 0x80, 0x100, 0x200};
    static final int[] C11_CHKCHAR_OPTION = {0x10, 0x20};

    /** Decoder scan directions: horizontal, vertical, both, omnidirectional. */
    static final int[] DECODER_1D_SYMBOLORIENTATION = {1, 2, 3, 15};

    static String libVersion = "1.0.0";
    /**
     * Build.MODEL is read once, when the class loads.
     */
    static String deviceName = Build.MODEL;

    CommonData(CameraConnector cameraConnector)
    {
    }
}
