/*
 * Runs one batch job over a set of beacon tags: it scans for iBeacons, matches each scanned beacon
 * against the tags' MAC, UUID, major, minor and RSSI filters, then updates the matched tags one at
 * a time and saves a CSV of outcomes. startJob begins the scan, which ends either when every tag
 * in toUpdateList has matched or after SCANTIME; either path passes toUpdateFound to
 * startBatchOperation3. Each batch step takes the first found tag not yet in doneList, marks it,
 * then flashes firmware and/or writes config through blocking helpers. It records the outcome with
 * addResult and the JobCalbacks listener, then starts the next step. When no tag is left, or
 * forceStop has set forcestop, compileResults writes the rows to a file and reports it. The scan
 * callback, the timeout runnable and the worker threads all share the found, done and result
 * collections.
 */
package com.veltafen.beaconmanager.OTA;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.veltafen.beaconmanager.Console.Console;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.opencsv.CSVWriter;

import veltafen.SDK.Beacons.CBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.Configuration.OtaResult;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.Utils.Logger;
import veltafen.SDK.Utils.ReadWriteLockedMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class DoJobs2 {

	 /**
	  * CSV rows in the order they were added. addResult puts the header row first when the list is
	  * empty, and compileResults writes the whole list.
	  */
	 LinkedList<String[]> results=new LinkedList<>();

	 /**
	  * Tags that matched a scanned beacon, keyed by comboID. getNextItem draws the batch from
	  * here, and its size compared with toUpdateList decides the early stop.
	  */
	 private  ReadWriteLockedMap <String[] ,TagToUpdate > toUpdateFound=new ReadWriteLockedMap<>();
	 /**
	  * Tags a batch step has already taken. getNextItem skips them, so each tag is worked on at
	  * most once per run.
	  */
	 private ReadWriteLockedMap <String[],TagToUpdate> doneList=new ReadWriteLockedMap<>();
	 private ReadWriteLockedMap <String[] ,TagToUpdate >failList=new ReadWriteLockedMap<>();
     /**
      * Every beacon heard in the current scan, keyed by MAC. The timeout runnable matches tags
      * against this map again.
      */
     private ReadWriteLockedMap <String,iBeacon>scannedItems;
	 /**
	  * The no-arg Handler constructor binds to the current thread's Looper and throws if that
	  * thread has none. So this object, with its three Handler fields, must be built on a Looper
	  * thread, usually the UI thread.
	  */
	 private Handler jobHandler=new Handler();
     /**
      * 90 * 1000 = 90 000 ms, so a scan that never matches every tag stops after 90 seconds.
      */
     private final int SCANTIME=90*1000;
     private final boolean blinkLedAfterJob = false;
     int jos_retry_counter=0;
     final int max_job_retry=3;

	  private final String TAG="OverflowDebug";
     private final String TAG_OTA="TAG_OTA";

	  /**
	   * Used only in the result file name, as "<date time> <Name> Result.csv".
	   */
	  String Name;
	  
	 /**
	  * The caller's map of every tag to update. It is kept by reference, its values are matched
	  * against each scanned beacon, and its size is the target for stopping the scan early.
	  */
	 private Map<String[],TagToUpdate> toUpdateList;
	 private JobCalbacks calback;
	 private Console mConsole;
	
	 private Activity mContext;
	
	 /**
	  * Set by forceStop. startBatchOperation3 reads it before each tag, and startAgain reads it
	  * before scheduling the next PerformOTA step.
	  */
	 private boolean forcestop=false;
	 
	 private boolean dbg=true;
	 
	 
	 /**
	  * No work starts here; the caller must call startJob.
	  */
	 public  DoJobs2(String name ,Console console,Map<String[],TagToUpdate> list,Activity context,JobCalbacks calbacks){
		 toUpdateList=list;
		 mContext=context;
		 calback=calbacks;
		 mConsole=console;
		 Name=name;
	 }
	 
	 
	 
	 /**
	  * Set only by startBatchOperation. forceStop destroys it when it is non-null.
	  */
	 PerformOTA otajob=null;

	 final Handler uiHandler = new Handler();



    /**
     * Set once the batch has been handed off, either by the all-matched path or by the timeout. A
     * match heard later then starts no second batch.
     */
    private boolean isJobRunning=false;
    private boolean isPendingJob =false;

    public void startJob(){
        log("startScan");
        startScan();
   }


	/**
	 * Starts the iBeacon scan and the SCANTIME timeout together. Whichever finishes first (all
	 * tags matched, or the timeout) stops the scan and calls startBatchOperation3.
	 */
	private void startScan() {
		    VeltafenDeviceManager mVeltafenDeviceManager = VeltafenDeviceManager.getInstance(mContext);


        final VeltafenDeviceManager manager = mVeltafenDeviceManager;
        calback.onScannerUpdate(true);
        Log.i(TAG, "Scanning");


        // A fresh map for each scan, so beacons from an earlier run are never matched again by the
        // timeout.
        scannedItems=new ReadWriteLockedMap<>();
         manager.startiBeaconScan(new VeltafenDeviceManager.iBeaconListener() {
             @Override
             public void oniBeaconFound(iBeacon mBeacon) {

                 // Keyed by MAC, so when a beacon is heard again its newer reading replaces the
                 // earlier one.
                 scannedItems.put(mBeacon.getMacAddress(),mBeacon);


                 // Each beacon is tested against every tag. One beacon can match several tags, for
                 // example tags whose filters are all empty.
                 for(TagToUpdate item:toUpdateList.values()){
                     boolean isCsvValid=isCSVTAG(item,mBeacon);
                     if(isCsvValid){
                         // The matched beacon's device is stored on the tag; batch steps later
                         // take its address as the connection target.
                         item.setDevice(mBeacon.getDevice());
                         toUpdateFound.put(item.getComboID(),item);

                         mConsole.write("Tags found = " + toUpdateFound.size());

                         // All tags are matched, so the pending timeout is removed here. Otherwise
                         // searchScannedItemsInlist would later run a second batch over the same
                         // tags. A later match (another tag of this beacon, or a beacon heard after
                         // the stop) starts no second batch either.
                         if (toUpdateFound.size() == toUpdateList.size() && !isJobRunning) {
                             isJobRunning = true;
                             // every tag was found, stop scanning early
                             jobHandler.removeCallbacksAndMessages(null);

                             Log.i(TAG, "scan stopped");
                             calback.onScannerUpdate(false);
                             manager.stopScan();
                             log("toUpdateFound size = "+toUpdateFound.size());

                             calback.onBeaconsFound(toUpdateFound);
                             if(toUpdateFound.size() == 0){
                                 mConsole.write("No tags found:");
                                 return;
                             }
                             startBatchOperation3();
                         }

                     }
                 }

             }

             @Override
             public void onCBeaconFound(CBeacon cb) {

             }

             @Override
             public void onError(int errorCode) {

             }
         });

        // Timeout path. It stops the scan, sets isJobRunning so a match heard late cannot start a
        // batch, then matches again over everything heard. The early path removes this runnable,
        // so both paths never run in the same scan.
        jobHandler.postDelayed(new Runnable() {
            @Override
            public void run() {


                Log.i(TAG, "scan stopped");
                calback.onScannerUpdate(false);
                manager.stopScan();
                isJobRunning = true;

                searchScannedItemsInlist(scannedItems);


            }
        },SCANTIME);
     }


    /**
     * Matches every tag against every scanned beacon. A tag that matches several beacons keeps the
     * device of the last one in the map's iteration order.
     */
    private void searchScannedItemsInlist(Map<String,iBeacon> item){
        Log.i(TAG, "Searching");



        for(TagToUpdate tuped:toUpdateList.values()){
            for(iBeacon beacon:item.values()){
                boolean isCsvValid=isCSVTAG(tuped,beacon);
                if(isCsvValid) {
                    tuped.setDevice(beacon.getDevice());
                    toUpdateFound.put(tuped.getComboID(), tuped);

                }
            }
        }

        // Only some tags matched. Each tag with no match gets a FAIL row now, because batch steps
        // only ever see found tags.
        if(toUpdateFound.size() != toUpdateList.size()){
            // record the tags that were not found as failed

            for(TagToUpdate items: toUpdateList.values()){
               TagToUpdate found = toUpdateFound.get(items.getComboID());

                if(found == null){
                    addResult(items, JobCalbacks.RESULT.FAIL);
                }
            }
        }



        log("toUpdateFound size = "+toUpdateFound.size());
        calback.onBeaconsFound(toUpdateFound);
        // Zero matches: the listener has already been given the empty map and no batch starts. No
        // result file is written on this path.
        if(toUpdateFound.size() == 0){
            mConsole.write("No tags found:");
            return;
        }
        startBatchOperation3();
    }


	 
	/**
	 * Callback-driven form of one step. It takes the next tag and marks it done, then either
	 * flashes it with UpdateFirmware (LED blink on full success, doConfig when only the config
	 * failed) or goes straight to doConfig.
	 */
	private final Runnable sigleJob = new Runnable() {
        @Override
        public void run() {

            final TagToUpdate item = getNextItem();

            if (item == null) {
                compileResults();
                log("endBatchOperation");
                return;
            }
            doneList.put(item.getComboID(), item);

            mConsole.write("Currenrt TAG:" + item.getComboID()[0]);

            if (item.isFirmwareUpdate()) {
                new UpdateFirmware(uiHandler, mContext, item.getDevice().getAddress(), new UpdateFirmware.FirmwareUpdateListener() {
                    @Override
                    public void OnComplete(OtaResult result) {
                        if (result.isOtaSuccessfull() && result.isWriteConfigSuccessful()) {
                            mConsole.write("Turning on led");

                            new BlinkLedJob(uiHandler, mContext, item.getDevice(), new BlinkLedJob.CalBack() {
                                @Override
                                public void onSuccess() {
                                    addResult(item, JobCalbacks.RESULT.SUCCESS);
                                    startAgain2();
                                    mConsole.write("led on success");
                                    calback.onOTADone(item, JobCalbacks.RESULT.SUCCESS, "");
                                    log("OnUpdateComplete " + item.getComboID()[0]);
                                }

                                @Override
                                public void onFail() {
                                    addResult(item, JobCalbacks.RESULT.SUCCESS);
                                    calback.onOTADone(item, JobCalbacks.RESULT.SUCCESS, "");
                                    mConsole.write("led on fail");
                                }
                            }, mConsole);

                        } else if (!result.isOtaSuccessfull()) {
                            addResult(item, JobCalbacks.RESULT.FAIL);
                            calback.onOTADone(item, JobCalbacks.RESULT.FAIL, "");
                            startAgain2();
                        } else if (result.isOtaSuccessfull() && !result.isWriteConfigSuccessful()) {
                            doConfig(item, true);
                        }
                    }
                }, mConsole, new File(item.getHexPath()), item.getConfig());
            } else {
                doConfig(item, false);
            }
        }
    };
	private Handler bulkHandler=new Handler();
	
	/**
	 * Each call starts a new thread that handles one tag and then calls this method again. Tags
	 * therefore run one after another, each on a fresh thread. The helpers return their results
	 * directly, so that thread waits on every OTA, config write and LED blink.
	 */
	void startBatchOperation3(){

        new Thread(new Runnable() {
            @Override
            public void run() {


                try {

                     OTAHelper otaHelper = new OTAHelper();
                    WriteConfigHelper writeConfigHelper = new WriteConfigHelper();
                    LedBlinkerHelper ledBlinkerHelper = new LedBlinkerHelper();


                    // The null check comes before the forcestop check. A stop requested after the
                    // last tag ends through compileResults here instead of through stop().
                    final TagToUpdate item = getNextItem();

                    if (item == null) {
                        compileResults();
                        log("endBatchOperation");
                        return;

                    }
                    // forceStop: the remaining tags are left, and what is done is saved
                    if (forcestop) {
                        stop();
                        return;
                    }

                    // The tag is marked taken before any device work. If an exception reaches the
                    // catch below, the retry moves on to the next tag instead of repeating this
                    // one.
                    doneList.put(item.getComboID(), item);

                    mConsole.write("Currenrt TAG:" + item.getComboID()[0]);
                    // The address comes from the device stored at scan time. A tag in
                    // toUpdateFound always has one set.
                    String mac = item.getDevice().getAddress();

                    if (item.isFirmwareUpdate()) {
                        mConsole.write("ota:starting");
                        // Flashes the hex file and passes the config along. The result reports the
                        // OTA and the config write separately, and the branches below choose the
                        // row from those two flags.
                        OtaResult result =   otaHelper.doOta(mContext, mac, mConsole, new File(item.getHexPath()), item.getConfig(), uiHandler);
                        mConsole.write("ota:ota result ota=" + result.isOtaSuccessfull() + " confug=" + result.isWriteConfigSuccessful());
                        // Case 1: both flags true. Case 2: OTA failed, whatever the config flag.
                        // Cases 3 and 4 only differ in whether a config exists to write again.
                        if (result.isOtaSuccessfull() && result.isWriteConfigSuccessful()) {
                            mConsole.write("ota:ota and config success");


                            mConsole.write("ota:Turning on led");

                            boolean ledResult = ledBlinkerHelper.blinkLed(uiHandler, mContext, mac, mConsole);
                            mConsole.write("led: result=" + ledResult);

                            // OTA and config both passed, so a failed LED blink keeps the row a
                            // SUCCESS.
                            if (ledResult) {
                                addResult(item, JobCalbacks.RESULT.SUCCESS);
                                sendResult(item, JobCalbacks.RESULT.SUCCESS);

                                mConsole.write("ota:led on success");

                            } else {
                                addResult(item, JobCalbacks.RESULT.SUCCESS);
                                sendResult(item, JobCalbacks.RESULT.SUCCESS);
                                mConsole.write("ota:led on fail");

                            }
                         startBatchOperation3();
                        }else if (!result.isOtaSuccessfull()) {

                            mConsole.write("ota:ota failed");
                            addResult(item, JobCalbacks.RESULT.FAIL);
                            sendResult(item, JobCalbacks.RESULT.FAIL);
                           startBatchOperation3();
                        } else if (result.isOtaSuccessfull() && item.getConfig() == null) {

                            // flashed, and no config to write (a row is made of the config's values)
                            sendResult(item, JobCalbacks.RESULT.SUCCESS);
                            startBatchOperation3();
                        } else if (result.isOtaSuccessfull() && !result.isWriteConfigSuccessful()) {

                            mConsole.write("config:writing config");
                            // The OTA passed but the config write did not, so the config is
                            // written once more on its own. If that also fails, the row is
                            // CONFIG_FAIL_OTA_PASS (OTA_DONE true, CONFIG_DONE false).
                            boolean configResult = writeConfigHelper.doConfig(uiHandler, mContext, mac, mConsole, item.getConfig());
                            mConsole.write("config: result=" + configResult);

                            if (configResult) {
                                mConsole.write("config:Write success");
                                mConsole.write("config:Turning on led");
                                addResult(item, JobCalbacks.RESULT.SUCCESS);
                                sendResult(item, JobCalbacks.RESULT.SUCCESS);
                                startBatchOperation3();

                            } else {
                                sendResult(item, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);
                                addResult(item,JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);
                                mConsole.write("config:config failed fail");
                                startBatchOperation3();
                            }


                        }

                    }else{

                        // no firmware update, just do the config update
                        if(item.getConfig() != null){
                            // Config-only tag. A failed write here is a plain FAIL, since no OTA
                            // was attempted.
                            boolean configResult = writeConfigHelper.doConfig(uiHandler, mContext, mac, mConsole, item.getConfig());
                            mConsole.write("config: result=" + configResult);

                            if (configResult) {

                                mConsole.write("config:Write success");
                                mConsole.write("config:Turning on led");

                                addResult(item, JobCalbacks.RESULT.SUCCESS);
                                sendResult(item,JobCalbacks.RESULT.SUCCESS);
                                startBatchOperation3();
                            } else {

                                mConsole.write("config:cofig failed");
                                addResult(item, JobCalbacks.RESULT.FAIL);
                                sendResult(item, JobCalbacks.RESULT.FAIL);
                                startBatchOperation3();
                            }



                        } else {
                            // nothing to write: go on with the next tag
                            startBatchOperation3();
                        }

                    }

                }catch (Exception e){
                    e.printStackTrace();
                    startBatchOperation3();
                }

            }
        }).start();




	}

    /**
     * Runs on a worker thread, so the listener call is posted to uiHandler and reaches the
     * listener on that handler's thread.
     */
    private void sendResult(final TagToUpdate item, final  JobCalbacks.RESULT fail) {


        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                calback.onOTADone(item, fail, "");
            }
        });
     }

    private void dbg_method(String msg){
	   Logger.LOG("mthd",msg);
    }

    /**
     * Callback-driven batch. Every completion path, including those through doConfig, calls this
     * method again, so tags run one at a time until getNextItem returns null and compileResults
     * saves the file.
     */
    private void startBatchOperation2(){
        dbg_method("Start");

        final TagToUpdate item=getNextItem();


        if(item ==null){

            compileResults();
            log("endBatchOperation");
            dbg_method("end operation");

            return;
        }
        doneList.put(item.getComboID(), item);

        mConsole.write("Currenrt TAG:"+item.getComboID()[0]);


        if(item.isFirmwareUpdate()){
           // The OnComplete branches cover every flag combination. A full success blinks the LED,
           // an OTA failure is a FAIL, and OTA-passed-config-failed falls back to doConfig with
           // isOtaSuccess true.
           UpdateFirmware task = new UpdateFirmware(uiHandler,mContext, item.getDevice().getAddress(), new UpdateFirmware.FirmwareUpdateListener() {
                @Override
                public void OnComplete(OtaResult result) {
                    dbg_method("OnComplete");
                    if (result.isOtaSuccessfull() && result.isWriteConfigSuccessful()) {
                        dbg_method("ota:result.isOtaSuccessfull() && result.isWriteConfigSuccessful()");

                        mConsole.write("Turning on led");


                        // The LED result does not change the outcome: onSuccess and onFail both
                        // record SUCCESS.
                        new BlinkLedJob(uiHandler, mContext, item.getDevice(), new BlinkLedJob.CalBack() {
                            @Override
                            public void onSuccess() {
                                dbg_method("ota:led:onSuccess");
                                addResult(item, JobCalbacks.RESULT.SUCCESS);
                                mConsole.write("led on success");
                                calback.onOTADone(item, JobCalbacks.RESULT.SUCCESS, "");

                                    log("OnUpdateComplete " + item.getComboID()[0]);

                               startBatchOperation2();
                            }


                            @Override
                            public void onFail() {
                                dbg_method("ota:led:onFail");
                                addResult(item,JobCalbacks.RESULT.SUCCESS);
                                calback.onOTADone(item,JobCalbacks.RESULT.SUCCESS, "");

                                mConsole.write("led on fail");
                                startBatchOperation2();

                            }

                        }, mConsole);





                    } else if (!result.isOtaSuccessfull()) {

                        dbg_method("ota:!result.isOtaSuccessfull()");
                        addResult(item, JobCalbacks.RESULT.FAIL);
                        calback.onOTADone(item, JobCalbacks.RESULT.FAIL, "");

                          startBatchOperation2();


                    } else if (result.isOtaSuccessfull() && !result.isWriteConfigSuccessful()) {
                        dbg_method("ota:result.isOtaSuccessfull() && !result.isWriteConfigSuccessful()");

                        doConfig(item, true);

                    }
                }
            }, mConsole, new File(item.getHexPath()),item.getConfig());


        }else{
            dbg_method("no ota");
            doConfig(item, false);

        }



    }

    /**
     * Writes the tag's config, blinks the LED on success, then calls startBatchOperation2.
     * isOtaSuccess only matters on failure. After a passed OTA the row is CONFIG_FAIL_OTA_PASS;
     * for a config-only tag it is FAIL, with OTA_DONE and CONFIG_DONE both false.
     */
    private void doConfig(final TagToUpdate item, final boolean isOtaSuccess) {


          dbg_method("doConfig");

           WriteConfiguration task2 = new WriteConfiguration(uiHandler, mContext, item.getDevice().getAddress(), new WriteConfiguration.WriteConfigurationListener() {
                @Override
                public void OnComplete(boolean isSuccessful) {
                    dbg_method("config:doConfig");
                    if (isSuccessful) {
                        dbg_method("config:isSuccessful");

                        mConsole.write("Write success");


                        mConsole.write("Turning on led");
                        new BlinkLedJob(uiHandler, mContext, item.getDevice(), new BlinkLedJob.CalBack() {

                            @Override
                            public void onSuccess() {

                                dbg_method("config:led:success");
                                addResult(item, JobCalbacks.RESULT.SUCCESS);
                                calback.onOTADone(item, JobCalbacks.RESULT.SUCCESS, "");
                                   mConsole.write("led on success");
                                startBatchOperation2();

                            }

                            @Override
                            public void onFail() {
                                dbg_method("config:led:onFail");
                                calback.onOTADone(item,JobCalbacks.RESULT.SUCCESS, "");
                                addResult(item,JobCalbacks.RESULT.SUCCESS);
                                mConsole.write("led on fail");
                                startBatchOperation2();

                            }
                        }, mConsole);

                    }else{
                        dbg_method("config:not success ful");

                        if(item.isFirmwareUpdate() && isOtaSuccess){
                            addResult(item, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS);
                            calback.onOTADone(item, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS, "");
                            dbg_method("config:CONFIG_FAIL_OTA_PASS");
                            startBatchOperation2();
                        }else{
                            addResult(item, JobCalbacks.RESULT.FAIL);
                            calback.onOTADone(item, JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS, "");
                            dbg_method("config:CONFIG_FAIL_OTA_PASS");
                            startBatchOperation2();
                        }

                    }

                }
            }, mConsole, item.getConfig());


    }


    /**
     * PerformOTA-driven batch. The tag reaches doneList only in the completion callback, and the
     * next tag starts through startAgain after a 5000 ms delay.
     */
    private void startBatchOperation() {

        log("startBatchOperation");


        final TagToUpdate nextItem = getNextItem();
        if (nextItem == null) {


            compileResults();
            log("endBatchOperation");
            return;

        } else {

            mConsole.write("Currenrt TAG:" + nextItem.getComboID()[0]);

            otajob = new PerformOTA(mContext, nextItem.getDevice(), nextItem, new PerformOTA.OtaCallback() {
                @Override
                public void OnUpdateComplete(final TagToUpdate tag, final JobCalbacks.RESULT result) {


                    calback.onOTADone(tag, result, "");

                    log("OnUpdateComplete " + tag.getComboID()[0]);


                    doneList.put(tag.getComboID(), tag);

                    // The finished job is destroyed before any follow-up, so forceStop later
                    // destroys at most an already-finished job.
                    otajob.destory();

                    // A tag with no config returns here: it gets no row, and startAgain is not
                    // called from this callback.
                    if(tag.getConfig() == null){

                        return;
                    }


                    // Only SUCCESS adds a row, after the LED blink whatever its outcome. Other
                    // results only reach the listener and startAgain.
                    if (result == JobCalbacks.RESULT.SUCCESS) {
                        mConsole.write("Turning on led");

                        new BlinkLedJob(uiHandler, mContext, tag.getDevice(), new BlinkLedJob.CalBack() {
                            @Override
                            public void onSuccess() {
                                addResult(tag, result);
                                startAgain();
                                mConsole.write("led on success");
                            }

                            @Override
                            public void onFail() {

                                addResult(tag, result);
                                startAgain();
                                mConsole.write("led on fail");
                            }
                        }, mConsole);



                    } else {
                        startAgain();
                    }
                }

                @Override
                public void OnStatusUpdate(String status) {
                    mConsole.write("OTA:" + status);
                }
            });
            otajob.start();


        }


    }




    /**
     * Appends one CSV row for a tag. The row reads the Interval, calibratedRSSI, ConnectTimeout,
     * Major, Minor, mUUID and txPower fields from the tag's config.
     */
    private void addResult(TagToUpdate item, JobCalbacks.RESULT result) {


        String time=BasicUtils.getSimpleDateTime();
        String Mac=item.getComboID()[0];

        // A fixed text value. No scanned RSSI is carried into the row.
        String RSSI="-105";
        String Interval_To_WRITE=item.getConfig().Interval+"";
        String CALIB_RSSI_TO_WRITE=item.getConfig().calibratedRSSI+"";

        // Goes through getConnectableTime. A value outside its map gives null, which the
        // concatenation writes as "null".
        String ConnectionTimeout=getConnectableTime(item.getConfig().ConnectTimeout)+"";

        String OtaPath=item.getHexPath();
        String Ota=item.isFirmwareUpdate()+"";


        // Every result except SUCCESS is written as "FAIL". The OTA_DONE and CONFIG_DONE columns
        // keep the finer detail.
        String res="FAIL";
        if(result == JobCalbacks.RESULT.SUCCESS){
            res=JobCalbacks.RESULT.SUCCESS.name();
        }



        // Any RESULT value not named below leaves both columns false.
        boolean ota_done=false;
        boolean config_done = false;


        if(result == JobCalbacks.RESULT.OTA_FAIL ||
        result == JobCalbacks.RESULT.FAIL ||
                result == JobCalbacks.RESULT.CONFIG_FAIL){


            ota_done=false;
            config_done = false;




        }else if(result == JobCalbacks.RESULT.SUCCESS){


            config_done = true;
            ota_done=true;




        }else if(result == JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS){

            config_done = false;
            ota_done = true;
        }
        else if(result == JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS){

            config_done = true;
            ota_done = false;
        }


        // The header is added only before the first row, so results holds one header followed by
        // data rows. Both have 18 columns in the same order.
        if(results.size() == 0){
            results.add(new String[]{"Time", "MAC", "UUID", "Major", "Minor", "Discovery RSSI", "MAJOR_TO_WRITE", "MINOR_TO_WRITE", "UUID_TO_WRITE", "TX_POWER", "INTERVAL", "CALIB_RSSI", "Connection Timeout", "OTA","OTA_PATH","RESULT","OTA_DONE","CONFIG_DONE"});
        }


        // UUID, Major and Minor of the scanned beacon are left empty; the *_TO_WRITE columns hold
        // the config's values.
        String uuid="";
        String Major="";
        String Minor="";
        // txPower is converted by Utils.inttoDb and given a "dbm" suffix; booleans become "true"
        // or "false".
        results.add(new String[]{time,Mac,uuid,Major,Minor,RSSI,item.getConfig().Major+"",item.getConfig().Minor+"",item.getConfig().mUUID.toString()+"",Utils.inttoDb(item.getConfig().txPower)+"dbm",Interval_To_WRITE,CALIB_RSSI_TO_WRITE,ConnectionTimeout,Ota+"",OtaPath,res,ota_done+"",config_done+""});

    }

    /**
     * Returns the first non-null hex path in toUpdateList's iteration order, or null when no tag
     * has one.
     */
    private String gethex() {

        for (TagToUpdate item : toUpdateList.values()) {
            String path = item.getHexPath();
            if (path != null) {
                return path;

            }

        }

        return null;
    }


    /**
     * Maps a stored connect-timeout code to its label through an exact key lookup. For example, 12
     * gives "1 day" and 255 gives "Always", while a code with no key, such as 2, gives null.
     */
    public String getConnectableTime(int connectableTime){

        Map<Integer,String>con=new LinkedHashMap<>();

        con.put(0,"2 mins");
        con.put(1,"2 hrs");
        con.put(3,"6 hrs");
        con.put(12,"1 day");
        con.put(84,"1 week");
        con.put(168,"2 weeks");
        con.put(254,"3 weeks");
        con.put(255,"Always");

        return con.get(connectableTime);
    }

	/**
	 * After forceStop this returns without scheduling, so no further PerformOTA step starts.
	 * Otherwise the next step runs on jobHandler after 5000 ms.
	 */
	private void startAgain() {

        if (forcestop) {
            return;
        }

        jobHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBatchOperation();
                log("startAgain ");
            }
        }, 5000);

    }

    private void startAgain2() {

        if (forcestop) {
            return;
        }

    }
	
	public void stopJob() {
    }
	
	/**
	 * This only sets the flag and destroys the current PerformOTA job. startAgain, startAgain2 and
	 * startBatchOperation3, before its next tag, read forcestop.
	 */
	public void forceStop(){
		if(otajob !=null){
			otajob.destory();
		}
		if(mConsole !=null){
			mConsole.writeWarning("Please wait stoppig operation");
		}
		forcestop=true;
		

	}


    /**
     * Writes the warning, then saves whatever rows exist through compileResults. The file and the
     * onJobFinish call happen as on a normal end.
     */
    private void stop(){



        if(mConsole !=null){
            mConsole.writeWarning("Job Stopped");
        }
        compileResults();





    }
	
	
	/**
	 * Saves all rows to a new CSV file under external storage and reports it. It may run on a
	 * batch worker thread, so the listener call is posted to uiHandler.
	 */
	public void compileResults() {
		
		  String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Beacon Manager/OTA Result";
		  
		  File directory = new File(path);

		 
		  
		  String Date=BasicUtils.getSimpleDateTime();

		  // The date and time from BasicUtils come first, so each run gets its own file, for
		  // example "<date time> Batch Result.csv" when Name is "Batch".
		  final File logfile = new File(path, Date+" "+Name+" Result.csv");
		  
		  

		  try {

			
			  if(!directory.exists()){
				  directory.mkdirs();
			  }
			  // createNewFile does nothing when the file already exists; FileWriter then truncates
			  // it before the rows are written.
			  logfile.createNewFile();
			  
			 
			  
			  try {
					CSVWriter writer = new CSVWriter(new FileWriter(logfile));
					// If no row was ever added, results is empty and the file is created with no
					// content.
					writer.writeAll(results);
					writer.close();

					
				} catch (IOException e) {
					e.printStackTrace();
				}
			  
			  
		  }
		  catch (IOException e) {
			e.printStackTrace();
			
		  }
		  
		  // Posted even when creating or writing the file failed, so the listener always gets the
		  // File object, written or not.
		  uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				calback.onJobFinish(null, null, logfile);
				
			}
		});
		  
		  
		  mConsole.write("Result saved to :"+logfile.getAbsolutePath());
		  
		
		
	}

    
    // Checks a scanned beacon against the tag's filter; empty (or "-1" for major/minor) fields match anything
    private boolean isCSVTAG(TagToUpdate baseTag, iBeacon beacon) {

        String mac, uuid, major, minor;
        int seachThreshold;


        // comboID positions are 0 = MAC, 1 = UUID, 2 = major, 3 = minor. The tag's RSSI is the
        // weakest signal it accepts.
        mac=baseTag.getComboID()[0];
        uuid=baseTag.getComboID()[1];
        major=baseTag.getComboID()[2];
        minor=baseTag.getComboID()[3];
        seachThreshold = baseTag.getRssi();


        // For example, with a threshold of -80, a beacon at -85 is rejected and one at -70 passes
        // on to the filters.
        if (beacon.getRssi() < seachThreshold) {
            return false;

        }


            // MAC and UUID are compared as exact strings, so the case and format must match what
            // the beacon reports.
            if (!mac.equals("")) {
                if (!mac.equals(beacon.getMacAddress())) {
                    return false;


                }
            }


                if (!uuid.equals("")) {
                    if (!uuid.equals(beacon.getUUID())) {
                        return false;

                    }
                }



                    // A numeric filter is parsed on each check. "10" matches only major 10, while
                    // text that is not a number makes Integer.valueOf throw NumberFormatException.
                    if (!major.equals("") && !major.equals("-1")) {
                        int Major = Integer.valueOf(major);
                        if (Major != beacon.getMajor()) {

                            return false;
                        }
                    }


                        if (!minor.equals("") && !minor.equals("-1")) {
                            int Minor = Integer.valueOf(minor);

                            if (Minor != beacon.getMinor()) {

                                return false;


                            }
                        }


        return true;

    }



	/**
	 * Returns the first tag in toUpdateFound's iteration order that is in neither doneList nor
	 * failList. It returns null once every found tag has been taken, and that null ends each batch
	 * form.
	 */
	private TagToUpdate getNextItem() {
		 TagToUpdate result=null;


		 for(TagToUpdate item:toUpdateFound.values()){

		     TagToUpdate isInDone=doneList.get(item.getComboID());
             TagToUpdate isInFail=failList.get(item.getComboID());


		     if(isInDone == null && isInFail == null){

                 return item;
             }
         }


		 
		return result;
	}



    /**
     * All OTA-flow messages go through the SDK Logger under TAG_OTA; dbg_method uses its own
     * "mthd" tag.
     */
    private void log(String msg){
        Logger.LOG(TAG_OTA,msg);
    }
}
