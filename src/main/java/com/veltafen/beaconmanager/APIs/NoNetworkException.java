package com.veltafen.beaconmanager.APIs;

/**
 * Thrown by RetrofitHelper when the phone has no network; the message is shown to the user.
 */
public class NoNetworkException extends Exception {

    public NoNetworkException() {
        super("No network connection");
    }
}
