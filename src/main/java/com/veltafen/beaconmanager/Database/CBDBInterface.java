/*
 * Declares the store for beacon scan results and prohibited beacons: adding lists of records,
 * reading a table back as a map, and deleting by primary key. getBeaconsRecords combines these. It
 * stores a scan batch and returns the stored scans not blocked by a prohibited record.
 */
package com.veltafen.beaconmanager.Database;

import com.veltafen.beaconmanager.APIs.RequestModels.PostCbeaconModel;

import veltafen.SDK.Utils.ReadWriteLockedMap;

import java.util.List;

public interface CBDBInterface {
    void addCBeaconsRecords(List<PostCbeaconModel> scanredBeacons_);
    ReadWriteLockedMap<String, PostCbeaconModel> getBeaconHealthBeaconHealthScanRecords();

    void addCBeaconsProhibitedRecords(List<PostCbeaconModel> beacons_);
    ReadWriteLockedMap<String, PostCbeaconModel> getCBeaconsProhibitedRecords(long age_);
    ReadWriteLockedMap<String, PostCbeaconModel> getBeaconsRecords(List<PostCbeaconModel> scanredBeacons_);
    void DeleteCBeaconsProhibitedRecords(List<Long> idsList_);
    void DeleteCBeaconsRecords(List<Long> idsList_);
}
