/*
 * Splits a millisecond duration into hour, minute and second fields and renders the largest
 * nonzero unit as short text.
 */
package com.veltafen.beaconmanager.ListAdapters;

public class TimeStamp {
    public long HR=0,MIN=0,SEC=0;
    public  TimeStamp(long timeInMillis){
        convertSecondsToHMmSs(timeInMillis);
    }
    private  void convertSecondsToHMmSs(long millis) {
        long seconds = millis / 1000;
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        // Hours wrap at 24 and whole days are dropped: 90061000 ms is 90061 s, giving SEC=1, MIN=1
        // and HR=1.
        long h = (seconds / (60 * 60)) % 24;

        SEC=s;MIN=m;HR=h;
    }
    @Override
    public String toString(){
        return parseLastSeen();
    }

    /**
     * Only one unit is printed, so 1 h 30 min gives "1 hr ". Each unit text ends in a space except
     * the zero case.
     */
    private  String parseLastSeen(){
        String LastSeenTxt="";


        if(HR==1){
            LastSeenTxt = HR+" hr ";
        }
        else if(HR>1){
            LastSeenTxt = HR+" hrs ";
        }
        else if(MIN==1){
            LastSeenTxt = MIN+" min ";

        }
        else if(MIN>1){
            LastSeenTxt = MIN+" mins ";

        }
        else if(SEC>0){
            LastSeenTxt = SEC+" sec ";
        }
        else if(SEC==0){
            LastSeenTxt = "0s";
        }
        else{
            LastSeenTxt = SEC+" Non Catched Case";
        }


        return LastSeenTxt;
    }
}
