/*
 * Mutable holder that the parser fills field by field while reading a frame; DataManSystem and
 * CameraConnector then read it as the last message. The -1 defaults let DataManSystem tell a
 * result, whose header has no command id, from an answer to a command. Payload and binary data
 * stay null until they are set, and DataManSystem turns a missing binary part into null or an
 * empty array.
 */
package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;

/**
 * One DMCC frame as DmccParser reads it. Ids and status are -1 where the header has none.
 */
class DmccMessage
{
    private DmccMessageType mType;
    private DmccMessageStatusCodeRequestType mStatusCodeRequestType;
    private int mCommandId = -1;
    private int mResponseId = -1;
    private int mResponseStatusCode = -1;
    private String mPayLoad;
    /**
     * Holds the binary bytes that follow the footer, such as image data, collected as a stream.
     */
    private ByteArrayOutputStream mBinaryData;

    DmccMessageType getType()
    {
        return mType;
    }

    void setType(DmccMessageType type)
    {
        mType = type;
    }

    DmccMessageStatusCodeRequestType getStatusCodeRequestType()
    {
        return mStatusCodeRequestType;
    }

    void setStatusCodeRequestType(DmccMessageStatusCodeRequestType statusCodeRequestType)
    {
        mStatusCodeRequestType = statusCodeRequestType;
    }

    int getCommandId()
    {
        return mCommandId;
    }

    void setCommandId(int commandId)
    {
        mCommandId = commandId;
    }

    int getResponseId()
    {
        return mResponseId;
    }

    void setResponseId(int responseId)
    {
        mResponseId = responseId;
    }

    int getResponseStatusCode()
    {
        return mResponseStatusCode;
    }

    void setResponseStatusCode(int responseStatusCode)
    {
        mResponseStatusCode = responseStatusCode;
    }

    String getPayLoad()
    {
        return mPayLoad;
    }

    void setPayLoad(String payLoad)
    {
        mPayLoad = payLoad;
    }

    ByteArrayOutputStream getBinaryData()
    {
        return mBinaryData;
    }

    void setBinaryData(ByteArrayOutputStream binaryData)
    {
        mBinaryData = binaryData;
    }
}
