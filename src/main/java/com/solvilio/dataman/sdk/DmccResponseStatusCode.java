/*
 * Maps the numeric status of a response to a named code. fromValue scans every value in turn.
 * CameraConnector produces 101, 102, 104 and 501 as bracketed errors.
 */
package com.solvilio.dataman.sdk;

/**
 * Status code in the brackets of a DMCC response.
 */
enum DmccResponseStatusCode
{
    /**
     * -1 equals the status a DmccMessage holds when its header has none, so such messages map to
     * this code.
     */
    INVALID_STATUS_CODE(-1),
    NO_ERROR(0),
    UNIDENTIFIED_ERROR(100),
    COMMAND_INVALID(101),
    PARAMETER_INVALID(102),
    COMMAND_REFUSED(104),
    COMMAND_NOT_SUPPORTED(501);

    private final int value;

    DmccResponseStatusCode(int value)
    {
        this.value = value;
    }

    int getValue()
    {
        return value;
    }

    /**
     * @return the code with this value, or INVALID_STATUS_CODE.
     */
    static DmccResponseStatusCode fromValue(int value)
    {
        for (DmccResponseStatusCode code : values())
        {
            if (code.value == value)
            {
                return code;
            }
        }
        return INVALID_STATUS_CODE;
    }
}
