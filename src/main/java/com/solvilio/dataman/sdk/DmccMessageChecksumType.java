/*
 * Keep this order: each constant's ordinal equals its header value.
 */
package com.solvilio.dataman.sdk;

/**
 * Checksum type of a DMCC header: 0 is none, 1 a XOR byte before the footer.
 */
enum DmccMessageChecksumType
{
    NoChecksum,
    XorAtFooter
}
