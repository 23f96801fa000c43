/*
 * Named int codes from -1 to 10, kept as constants so callers can compare against them by name
 * rather than by bare numbers.
 */
package veltafen.SDK.Utils;

public class ResponseCode {
    public static final int CONNECTION_ERROR = -1;
    public static final int AUTHENTICATION_GARANTED = 0;
    public static final int SUCCESS = 1;
    public static final int REGISTRATION_SUCCESSFUL = 2;
    public static final int AUTHENTICATION_ERROR = 2;
    public static final int PARAMETER_ERROR = 4;
    public static final int VALIDATION_ERROR = 5;
    public static final int DB_CONNECTION_ERROR = 6;
    public static final int NOT_EXISTS_ERROR = 7;
    public static final int ALREDY_EXISTS = 8;
    public static final int INVALID_JSON_ERROR = 10;

}
