/*
 * Gives response models a shared pass/fail test and a user-facing message for a numeric
 * response_code. It keeps no state of its own, so each subclass passes in the code it parsed.
 */
package com.veltafen.beaconmanager.APIs;

import veltafen.SDK.Utils.ResponseCode;

/**
 * Base of the API responses: tells the server's response_code values apart. SUCCESS and
 * AUTHENTICATION_GARANTED are the only codes that are not errors.
 */
public class ResponseErrorHandler {

    public boolean hasError(Integer responseCode) {
        return responseCode != ResponseCode.SUCCESS && responseCode != ResponseCode.AUTHENTICATION_GARANTED;
    }

    public String getErrorMessage(Integer responseCode) {
        // Switching on the Integer unboxes it, so a null code throws NullPointerException instead
        // of reaching the default message.
        switch (responseCode) {
            case ResponseCode.CONNECTION_ERROR:
                return "Connection error";
            case ResponseCode.AUTHENTICATION_ERROR:
                return "Wrong e-mail or password";
            case ResponseCode.PARAMETER_ERROR:
                return "Missing parameters";
            case ResponseCode.VALIDATION_ERROR:
                return "Invalid values";
            case ResponseCode.DB_CONNECTION_ERROR:
                return "Server database error";
            case ResponseCode.NOT_EXISTS_ERROR:
                return "Account does not exist";
            case ResponseCode.ALREDY_EXISTS:
                return "Already exists";
            case ResponseCode.INVALID_JSON_ERROR:
                return "Invalid request";
            // Codes 12 and 13 have no named constant and are matched by their literal values.
            case 12:
                return "Conflicting Major/Minor";
            case 13:
                return "Tag does not belong to your id";
            default:
                // A code that matches no case is appended unchanged; for example, 99, if
                // unmatched, yields "Unknown error:99".
                return "Unknown error:" + responseCode;
        }
    }
}
