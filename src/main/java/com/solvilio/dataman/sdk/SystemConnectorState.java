/*
 * connect sets Connected after it succeeds; disconnect sets Closed before it closes.
 */
package com.solvilio.dataman.sdk;

/**
 * Connection state of a system connector.
 */
enum SystemConnectorState
{
    Closed,
    Connected
}
