/*
 * Contract for an OTA job: start it, force-stop it, set its callback.
 */
package com.veltafen.beaconmanager.OTA;

public interface OtaJOB {

    public void start();
    public void ForceStop();
    public void setCallback(PerformOTA.OtaCallback callback);
}
