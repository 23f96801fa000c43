/*
 * Declares storage for beacon battery records: batch insert, read back as a map keyed by MAC, and
 * delete by primary key, each for the scan table and the prohibited table.
 */
package veltafen.SDK.Database;

import veltafen.SDK.Utils.ReadWriteLockedMap;

import java.util.Collection;
import java.util.List;

public interface DBInterface {
    void addBeaconHealthScanRecords(Collection<BeaconBatteryModel> list);

    ReadWriteLockedMap<String, BeaconBatteryModel> getBeaconHealthBeaconHealthScanRecords();

    void addBeaconHealthProhibitedRecords(Collection<BeaconBatteryModel> list);

    /**
     * age is in milliseconds; rows stamped before now minus age are dropped before the read.
     */
    ReadWriteLockedMap<String, BeaconBatteryModel> getBeaconBeaconHealthProhibitedRecords(long age);

    void DeleteBeaconHealthScanRecords(List<Long> list);

    void DeleteBeaconHealthProhibitedRecords(List<Long> list);
}
