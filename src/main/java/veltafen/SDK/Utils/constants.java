/*
 * Shared configuration values: service endpoints, method names, a two-byte identifier and, in
 * INDEX, byte positions of fields within a beacon packet.
 */
package veltafen.SDK.Utils;

public class constants {
    /**
     * Not final, but the endpoint constants below are built from it when the class loads, so
     * reassigning it later does not change them.
     */
    public static String BASE_URL = "https://api.example";
    public static String METHOD_POST_HEALTH = "PostHealth";
    public static String METHOD_REGISTER_TAG = "RegisterTag";

    public static final String METHOD_CHECK_FOR_OTA_LOCAL = "https://192.168.0.50:9050/OTA/CheckOtaUpdates.php";

    public static final String METHOD_CHECK_FOR_OTA = BASE_URL + "/OTA/CheckOtaUpdates.php";
    public static final String METHOD_POST_HEALTH_STATUS = BASE_URL  + "/OTA/PostHealth.php";
    public static final byte[] VELTAFEN_COMPANY_ID = {0x36, 0x03};
    public static final String SEND_SMS_URL = "https://sms.example/api/v1/sendsms";

    //Beacon protocol byte indexes

    public static final class INDEX{
        /**
         * Two-element arrays mark fields that span two consecutive bytes; single ints mark
         * one-byte fields.
         */
        public static final int[] COMPANY_ID = {2,3};
        public static final int REMAINING_LIFE_ID = 11;
        public static final int STATUS_BYTE_1 = 12;
        public static final int STATUS_BYTE_2 = 13;
        public static final int[] FIRMWARE_INFO = {14,15};
        public static final int[] HARDWARE_INFO = {16,17};
        public static final int COLOR = 18;
        public static final int[] VOLTAGE = {19,20};
        public static final int[] RUN_HOURS = {21,22};
        public static final int TEMPERATURE = 23;
    }

}
