/*
 * Listener through which DoJob reports scanning, found tags and per-tag OTA results;
 * DoJob.addResult maps RESULT values into OTA and config pass flags for the CSV.
 */
package com.veltafen.beaconmanager.OTA;

import java.io.File;
import java.util.Map;

public interface JobCalbacks
{
    public enum RESULT
    {
        CONFIG_FAIL,
        CONFIG_FAIL_OTA_PASS,
        OTA_FAIL_CONFIG_PASS,
        OTA_FAIL,
        SUCCESS,
        FAIL
    }
    void onOtaStatusUpdate(String status);
    void onScannerUpdate(boolean status);
    void onOTADone(TagToUpdate tag, RESULT result, String message);
    void onConfigDone(TagToUpdate tag, RESULT result, String message);
    void onBeaconsFound(Map<String[], TagToUpdate> toUpdateFound);
    void onJobFinish(Map<String, TagToUpdate> done, Map<String, TagToUpdate> failed, File saved_file);
}
