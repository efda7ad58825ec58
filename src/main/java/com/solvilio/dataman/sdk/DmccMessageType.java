/*
 * Stored in DmccMessage as the kind of frame the parser has read.
 */
package com.solvilio.dataman.sdk;

/**
 * A DMCC frame is a command (header ends with '>') or a response (header carries a status).
 */
enum DmccMessageType
{
    Command,
    Response
}
