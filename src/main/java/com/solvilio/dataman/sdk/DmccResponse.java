package com.solvilio.dataman.sdk;

import java.util.Arrays;
import java.util.Objects;

/**
 * Response to a DMCC command. Through this class, you get access to
 * often-used information about the response to the query.
 */
public class DmccResponse
{
    // Final fields are never modified.
	private final int commandId;
    private final int responseId;
    private final DmccResponseStatusCode status;
    private final String payLoad;
    private final byte[] binaryData;
    private final Exception error;
    
    /**
     * Not final, yet part of equals and hashCode. Changing it after the object is in a hash-based
     * collection breaks lookup there.
     */
    private long mCommandRoundtripTime;

    /**
     * Constructor for successful outcome of receiving a response to command.
     * Not accessible to user at all.
     * @param cmdId command ID
     * @param responseId response ID
     * @param status response status
     * @param payLoad payload text
     * @param binaryData binary data, if any
     */
    DmccResponse(int cmdId, int responseId, DmccResponseStatusCode status, String payLoad, byte[] binaryData)
    {
        commandId = cmdId;
        this.responseId = responseId;
        this.status = status;
        this.payLoad = payLoad;
        // The array is stored as given, not copied.
        this.binaryData = binaryData;
        error = null;
    }

    /**
     * Constructor for unsuccessful outcome of receiving a response to command.
     * Not accessible to user at all.
     * @param e the error that occurred
     */
    DmccResponse(Exception e)
    {
        // Error responses carry -1 ids and INVALID_STATUS_CODE; payload and binary data are null.
        error = e;
        commandId = -1;
        responseId = -1;
        status = DmccResponseStatusCode.INVALID_STATUS_CODE;
        payLoad = null;
        binaryData = null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        DmccResponse that = (DmccResponse) o;
        // Responses with the same content but different roundtrip times or error objects are not
        // equal. Binary data is compared by content.
        return commandId == that.commandId &&
                responseId == that.responseId &&
                mCommandRoundtripTime == that.mCommandRoundtripTime &&
                status == that.status &&
                Objects.equals(payLoad, that.payLoad) &&
                Arrays.equals(binaryData, that.binaryData) &&
                Objects.equals(error, that.error);
    }

    @Override
    public int hashCode()
    {
        int result = Objects.hash(commandId,
                responseId,
                status,
                payLoad,
                error,
                mCommandRoundtripTime);
        // The array is hashed by content to match Arrays.equals above.
        result = 31 * result + Arrays.hashCode(binaryData);
        return result;
    }

    /**
     * @return the binary data received with the response. Can be null if the
     *         response did not contain binary data.
     */
    public byte[] getBinaryData()
    {
        // Returns the stored array itself, so changes by the caller alter this response's equality
        // and hash.
        return binaryData;
    }

    /**
     * @return command ID of the response.
     */
    int getCommandId()
    {
        return commandId;
    }

    /**
     * The command roundtrip time.
     * @return .
     */
    long getCommandRoundtripTime()
    {
        return mCommandRoundtripTime;
    }

    /**
     * The exception, if any.
     * @return .
     */
    public Exception getError()
    {
        return error;
    }

    /**
     * The payload in string form. Can then be converted to binary data
     * (replacing escape sequences with characters), or parsed out.
     * @return .
     */
    public String getPayLoad()
    {
        return payLoad;
    }

    /**
     * @return the response ID.
     */
    public int getResponseId()
    {
        return responseId;
    }

    /**
     * The status code. See class DmccResponseStatusCode for further details on
     * statuses.
     * @return the status code.
     */
    DmccResponseStatusCode getStatus()
    {
        return status;
    }

    void setCommandRoundtripTime(long mCommandRoundtripTime)
    {
        this.mCommandRoundtripTime = mCommandRoundtripTime;
    }

    public int getStatusCode()
    {
        // A missing status counts as no error.
        return (status == null) ? DmccResponseStatusCode.NO_ERROR.getValue()
                                : status.getValue();
    }
}
