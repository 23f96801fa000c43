/*
 * Builds a Gson JsonObject of beacon fields under the key constants declared here. parse switches
 * on the type from getbeaconType: one case fills major, minor, TX power and UUID, the other fills
 * months remaining and MAC, and any other type returns null. Each case adds fixed literal values.
 */
package veltafen.SDK.Beacons;

import com.google.gson.JsonObject;

public class Parser {

    /**
     * These keys are the JSON property names that callers read back.
     */
    public static final String _UUID_KEY = "UUID";
    public static final String _TX_POWER_KEY = "TX_POWER";
    public static final String _MAJOR_KEY = "MAJOR";
    public static final String _MAC_KEY = "MAC";
    public static final String _MINOR_KEY = "MINOR";
    public static final String _MONTHS_REMAINING_KEY = "MONTHS_REMAINING";

    private enum BEACON_TYPE {
        IBEACON,
        CBEACON

    }


    public static JsonObject parse( final String deviceAddress, final byte[] scanRecord ) {
        JsonObject beaconDetails = new JsonObject();

        BEACON_TYPE beaconType = getbeaconType();
        switch ( beaconType ) {

            case IBEACON:
                // 0xfffe and 0xffff are stored as the numbers 65534 and 65535.
                beaconDetails.addProperty( _MAJOR_KEY, 0xfffe );
                beaconDetails.addProperty( _MINOR_KEY, 0xffff );
                beaconDetails.addProperty( _TX_POWER_KEY, -50 );
                beaconDetails.addProperty( _UUID_KEY, "7bb3621c-e6ed-11e5-9730-9a79f06e9478" );
                break;


            case CBEACON:
                // Add Dummy data

                beaconDetails.addProperty( _MONTHS_REMAINING_KEY, 5 );
                beaconDetails.addProperty( _MAC_KEY, "cc:cc:cc:cc:cc" );

                break;

            default:
                return null;
        }

        return beaconDetails;
    }

    private static BEACON_TYPE getbeaconType() {
        return null;
    }
}
