/*
 * Writes battery scan records through DBOperations' DBInterface and reads them back as a map keyed
 * by MAC. It checks that asking for prohibited records with a maximum age drops the older ones,
 * then deletes one scan record by its primary key. The steps share one database, so each step
 * relies on the ones before it.
 */
package veltafen.SDK.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DBOperationsTest {

    /**
     * Records differ only in MAC and time. The voltage is stored as 2.9 and read back as the
     * string "2.9".
     */
    static BeaconBatteryModel record(String mac, long time) {
        BeaconBatteryModel m = new BeaconBatteryModel();
        m.setMAC(mac);
        m.setMajor(1);
        m.setMinor(2);
        m.setUUID("uuid");
        m.setTimeMS(time);
        m.setBatteryVoltage(2.9);
        return m;
    }

    @Test
    public void addsReadsExpiresAndDeletesRecords() {
        DBInterface db = DBOperations.getDbInterface(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        db.addBeaconHealthScanRecords(Arrays.asList(record("M1", now), record("M2", now)));
        assertEquals(2, db.getBeaconHealthBeaconHealthScanRecords().size());
        assertEquals("2.9", db.getBeaconHealthBeaconHealthScanRecords().get("M1").getBatteryVoltage());

        // With an age of 30_000 ms, OLD at now minus 60 000 is past the limit and is deleted,
        // while NEW at now is kept.
        db.addBeaconHealthProhibitedRecords(Arrays.asList(record("OLD", now - 60_000), record("NEW", now)));
        // records older than the given age are deleted first
        assertEquals(Collections.singleton("NEW"), db.getBeaconBeaconHealthProhibitedRecords(30_000).keySet());

        // The database assigns the primary key on insert, so the test reads it back rather than
        // choosing it.
        long pk = db.getBeaconHealthBeaconHealthScanRecords().get("M1").getP_K();
        db.DeleteBeaconHealthScanRecords(Collections.singletonList(pk));
        assertTrue(db.getBeaconHealthBeaconHealthScanRecords().keySet().equals(Collections.singleton("M2")));
    }
}
