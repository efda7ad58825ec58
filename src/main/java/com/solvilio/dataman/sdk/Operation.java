/*
 * CameraConnector picks GET or SET from the first word in any case; anything else is OTHER.
 */
package com.solvilio.dataman.sdk;

/**
 * What a DMCC command does with its setting: GET name, SET name values, or any other command word.
 */
enum Operation
{
    GET,
    SET,
    OTHER
}
