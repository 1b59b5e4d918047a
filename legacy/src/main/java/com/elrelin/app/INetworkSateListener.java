/*
 * Interface for receivers of a boolean network-connected state change.
 */
package com.elrelin.app;

public interface INetworkSateListener {
    void connectionStateUpdated(boolean state);
}
