/*
 * Wraps either a generic or an iBeacon scan result with a display string and color that tell how
 * long ago it was seen, both derived once at construction from a TimeStamp.
 */
package com.veltafen.beaconmanager.ListAdapters;

import veltafen.SDK.Beacons.iBeacon;

public class BeaconHolder {
    public iBeacon ibeacon;
    public NewAnyBEacon anybeacon;
    public String LastSeenTxt;
    private  int ColorRed=0xffff0000;
    private  int ColorDefault=0xffffffff;
    public int LastSeenColor;
    public BeaconHolder(NewAnyBEacon beacon_,TimeStamp time){
        anybeacon=beacon_;
        parseLastSeen(time);
    }
    public BeaconHolder(iBeacon beacon_,TimeStamp time){
        ibeacon=beacon_;
        parseLastSeen(time);
    }
    /**
     * Checks the largest unit first, so hours win over minutes and minutes over seconds. Any hour
     * count and more than one minute give red, while one minute or less keeps white. For example,
     * HR=0 and MIN=3 give "3 mins ago" in red.
     */
    private void parseLastSeen(TimeStamp t){
        if(t.HR==1){
            LastSeenTxt = t.HR+" hr ago";
            LastSeenColor=ColorRed;
        }
        else if(t.HR>1){
            LastSeenTxt = t.HR+" hrs ago";
            LastSeenColor=ColorRed;
        }
        else if(t.MIN==1){
            LastSeenTxt = t.MIN+" min ago";
            LastSeenColor=ColorDefault;

        }
        else if(t.MIN>1){
            LastSeenTxt = t.MIN+" mins ago";
            LastSeenColor=ColorRed;

        }
        else if(t.SEC>0){
            LastSeenTxt = t.SEC+" sec ago";
            LastSeenColor=ColorDefault;
        }
        else if(t.SEC==0){
            LastSeenTxt = "Just now";
            LastSeenColor=ColorDefault;
        }
        else{
            LastSeenTxt = t.SEC+" Non Catched Case";
            LastSeenColor=ColorDefault;
        }

    }
}
