/*
 * Sends one feedback message to a Google Forms response endpoint as an asynchronous HTTP POST.
 * FormKeys turns each piece of feedback into its form field identifier through toString. Sumbit
 * fills RequestParams with those identifiers and hands the request to a new AsyncHttpClient. The
 * caller's AsyncHttpResponseHandler gets the outcome. No state is kept between calls.
 */
package com.veltafen.beaconmanager.Misc;

import com.veltafen.beaconmanager.basicutils.PhoneDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class SubmitFeedback {
    final String FormURL = "https://docs.google.com/forms/d/FORM_ID_PLACEHOLDER/formResponse";
    /**
     * Each constant overrides toString to yield its form field identifier, so request keys must be
     * built with toString() rather than name().
     */
    public enum FormKeys{
        Platform{
            @Override
            public String toString() {
                return "entry_724487420";
            }
        },
        Application{
            @Override
            public String toString() {
                return "entry_170744649";
            }
        },
        ApplicationVersion{
            @Override
            public String toString() {
                return "entry_1937181771";
            }
        },

        SenderName{
            @Override
            public String toString() {
                return "entry_1722098627";
            }
        },
        SenderEmail{
            @Override
            public String toString() {
                return "entry_1656229064";
            }
        },
        MessageType{
            @Override
            public String toString() {
                return "entry_1158384355";
            }
        },
        Message{
            @Override
            public String toString() {
                return "entry_1511939620";
            }
        }
    }

    public String Sumbit(String name, String email, String message, String messageType, String versionName, String appName,AsyncHttpResponseHandler responseHandler){
        // A null version or app name is sent as "na" instead of being left out, while name, email,
        // message and message type go through as given.
        String version = "na";
        String appname = "na";
        if(versionName != null)version = versionName;
        if(appName != null)appname = appName;
        AsyncHttpClient client = new AsyncHttpClient();
        // Platform text reads "Android <version> with <device name>", taken from PhoneDetails at
        // call time.
        String platform = "Android " + PhoneDetails.getAndroidVersion() + " with " + PhoneDetails.getDeviceName();
        RequestParams params = new RequestParams();
        params.put(FormKeys.Application.toString(),appname);
        params.put(FormKeys.ApplicationVersion.toString(),version);
        params.put(FormKeys.Platform.toString(),platform);
        params.put(FormKeys.SenderEmail.toString(),email);
        params.put(FormKeys.SenderName.toString(),name);
        params.put(FormKeys.MessageType.toString(),messageType);
        params.put(FormKeys.Message.toString(),message);
        client.setURLEncodingEnabled(true);
        // Up to 2 retries, with 2000 ms as the library's timeout between retries.
        client.setMaxRetriesAndTimeout(2,2000);
        // The post is asynchronous and its outcome arrives only through responseHandler; the method
        // itself always returns null.
        client.post(FormURL,params,responseHandler);
        return null;
    }
}
