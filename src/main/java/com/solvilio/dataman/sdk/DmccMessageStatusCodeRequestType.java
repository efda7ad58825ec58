/*
 * Send stands for ;1 and DoNotSend for ;0; DataManSystem always sends ;1.
 */
package com.solvilio.dataman.sdk;

/**
 * The response mode flag of a command header: ;1 asks for a status code in the answer, ;0 not.
 */
enum DmccMessageStatusCodeRequestType
{
    Send,
    DoNotSend
}
