package com.veltafen.beaconmanager.Misc;

import com.veltafen.beaconmanager.ListAdapters.BeaconHolder;

/*
 * This class contains all keys that will be used through out the app
 */

public class CommonVariables {

    // Show only VeltaFen Beacons. It will set the default state of the app
    public static boolean showOnlyCbeacon =  false;
    //Static Variables
    // VeltaFen Company ID
    public static final String CompanyID = "59:02";
    /**
     * These flags are mutable statics. A change made anywhere at run time is seen by the whole
     * app.
     */
    public static boolean BUILD_TYPE_DEBUG = true;

    public static boolean BUILD_COUNT_VISIBLE = true;

    public static boolean BUILD_UART_MODE = false;

    public static boolean BUILD_BULK_CONFIG_ENABLED = true;
    public static boolean BUILD_OTA_ENABLED = false;
    public static boolean BUILD_LOG_ENABLED = true;
    public static boolean BUILD_FILTER_FIRMWARE = true;
    // Set this to the least firmware version supported by this app
    public static final String firmwareVersionToFilter = "1.6";

    static {
        // Settings with logging and firmware filtering off; currently switched off
        if(false){
            BUILD_OTA_ENABLED = false;
            BUILD_LOG_ENABLED = false;
            Logger.LOG_ENABLED = false;
            BUILD_FILTER_FIRMWARE = false;
            BUILD_UART_MODE = false;
        }
    }

    public static final String LUGGAGE_UUID = "bb1ea592-270e-48f4-89d1-8f8aa97684f6";

    // Keys
    public static ReadWriteLockedArrayList<BeaconHolder> tempHolder = null;
    /**
     * Values are stored and read back under these exact strings. Renaming one loses anything
     * already saved or passed under the old text.
     */
    public static final String BLUETOOTH_MAC_KEY = "MAC_KEY";
    public static final String BLUETOOTH_DEVICE_KEY = "BD_KEY";
    public static final String BEACON_TYPE_KEY = "Btype";
    public static final String PREVIOUS_MAJOR_KEY = "PMJ_KEY";
    public static final String PREVIOUS_MINOR_KEY = "PMI_KEY";
    public static final String PREVIOUS_USER_SPACE_KEY = "PUS_KEY";
    public static final String PREVIOUS_TX_KEY = "PTX_KEY";
    public static final String PREVIOUS_RSSI_KEY = "PR_KEY";
    public static final String BATTERY_KEY = "BATTERY_KEY";
    public static final String AUTHENTICATION_KEY_PREF_KEY = "AUTHENTICATION_KEY_PREF_KEY";
    public static final Integer MASTER_KEY = 321478;

    public static final boolean newUI = true;

}
