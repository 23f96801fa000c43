/*
 * Runs one batch job over a list of tags to update. An iBeacon scan of up to three minutes matches
 * scanned beacons to list entries, and the matched tags are then processed one at a time with
 * PerformOTA. After a successful OTA, a tag with a config also runs BlinkLedJob, and each tag with
 * a config yields a CSV row in results. Every step is chained through startAgain, which posts
 * startBatchOperation 5 s later on jobHandler. This continues until getNextItem finds nothing and
 * compileResults writes the rows to external storage. Progress goes to the Console and to
 * JobCalbacks.
 */
package com.veltafen.beaconmanager.OTA;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.veltafen.beaconmanager.Console.Console;
import com.veltafen.beaconmanager.Misc.Utils;
import com.veltafen.beaconmanager.basicutils.BasicUtils;
import com.opencsv.CSVWriter;

import veltafen.SDK.Beacons.CBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.Utils.Logger;
import veltafen.SDK.Utils.ReadWriteLockedMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class DoJob {

    /**
     * 1 * 60 * 3 * 1000 = 180000 ms, so the scan stops after three minutes unless every entry is
     * found first.
     */
    private final int SCANTIME= 1 * 60 * 3 * 1000;
    private final String TAG = "OverflowDebug";

    private Context mContext;

    private JobCalbacks calback;
    private final String TAG_OTA = "";

    private boolean forcestop=false;

    PerformOTA otajob=null;

    /**
     * Rows for the result CSV; addResult inserts the header before the first row, and
     * compileResults writes the list as it stands.
     */
    LinkedList<String []> results=new LinkedList<>();

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so DoJob
     * must be built on a thread that has one; this also holds for jobHandler.
     */
    final Handler uiHandler=new Handler();
    String Name;

    public DoJob(String Name,Console console,Map<String[], TagToUpdate> toUpdateList, Context context, JobCalbacks calback)
    {
        this.toUpdateList = toUpdateList;
        mContext = context;
        this.calback=calback;
        mConsole=console;
        this.Name=Name;
    }

    /**
     * The scan is the only entry point; the batch phase starts from the scan callback or from its
     * timeout.
     */
    public void startJob()
    {

        log("startScan");
        startScan();



    }

    public void stopJob()
    {
    }

    /**
     * Carries the scan timeout and every delayed startBatchOperation step, so all of them run on
     * the constructing thread's Looper.
     */
    private Handler jobHandler = new Handler();

    /**
     * Beacons seen during the current scan, keyed by MAC, so a repeat sighting replaces the
     * earlier one; searched when the scan times out.
     */
    private ReadWriteLockedMap<String, iBeacon> scannedItems;
    private Map<String[], TagToUpdate> toUpdateList;
    /**
     * Entries matched to a live device; batch processing walks this map and skips keys present in
     * doneList or failList.
     */
    private ReadWriteLockedMap<String[], TagToUpdate> toUpdateFound = new ReadWriteLockedMap<>();

    private ReadWriteLockedMap<String[], TagToUpdate> doneList=new ReadWriteLockedMap<>();
    private ReadWriteLockedMap<String[], TagToUpdate> failList=new ReadWriteLockedMap<>();



    private void startScan()
    {

            final VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(mContext);

            calback.onScannerUpdate(true);
        Log.i(TAG, "Scanning");
        scannedItems = new ReadWriteLockedMap<>();



        manager.startiBeaconScan(new VeltafenDeviceManager.iBeaconListener() {
            @Override
            public void oniBeaconFound(iBeacon bcn) {

                scannedItems.put(bcn.getMacAddress(),bcn);

                      // Each sighting is checked against every list entry; a repeat match
                      // overwrites the same key, so the size counts distinct entries found.
                      for (TagToUpdate tagToUpdate : toUpdateList.values())
                      {
                          if (isCSVTAG(tagToUpdate, bcn))
                          {
                              tagToUpdate.setDevice(bcn.getDevice());

                              toUpdateFound.put(tagToUpdate.getComboID(), tagToUpdate);
                              mConsole.write("Tags found = " + toUpdateFound.size());

                              // Once every entry is matched the scan ends early:
                              // removeCallbacksAndMessages(null) cancels the pending scan timeout,
                              // so searchScannedItemsInlist does not also run.
                              if (toUpdateFound.size() == toUpdateList.size()) {
                                  jobHandler.removeCallbacksAndMessages(null);
                                  Log.i(TAG, "scan stopped");
                                  calback.onScannerUpdate(false);
                                  manager.stopScan();
                                  log("toUpdateFound size = " + toUpdateFound.size());
                                  calback.onBeaconsFound(toUpdateFound);
                                  if(toUpdateFound.size()==0)
                                  {
                                      mConsole.write("No tags found:");
                                  }
                                  else
                                  {
                                      startAgain();
                                  }

                              }
                          }
                      }



            }

            @Override
            public void onCBeaconFound(CBeacon cc) {
            }

            @Override
            public void onError(int error) {

            }
        });

        // Fallback when not all entries turn up within SCANTIME: stop scanning and match the
        // collected beacons in one pass.
        jobHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "scan stopped");
                calback.onScannerUpdate(false);
                manager.stopScan();
                searchScannedItemsInlist(scannedItems);
            }
        }, SCANTIME);
    }

   private void searchScannedItemsInlist(Map<String, iBeacon> scannedItems)
    {
        Log.i(TAG, "Searching");
        for (TagToUpdate tagToUpdate : toUpdateList.values())
        {
            for (iBeacon bcn : scannedItems.values())
            {
                if (isCSVTAG(tagToUpdate, bcn))
                {
                    tagToUpdate.setDevice(bcn.getDevice());
                    toUpdateFound.put(tagToUpdate.getComboID(), tagToUpdate);
                }
            }
        }

        // Entries with no matching beacon get a FAIL row now, since they never reach the OTA
        // phase.
        if(toUpdateFound.size()!=toUpdateList.size())
        {
            for(TagToUpdate tag:toUpdateList.values())
            {
                if(toUpdateFound.get(tag.getComboID())==null)
                {
                    addResult(tag, JobCalbacks.RESULT.FAIL);
                }
            }
        }

        log("toUpdateFound size = " + toUpdateFound.size());
        calback.onBeaconsFound(toUpdateFound);
        if(toUpdateFound.size()==0)
        {
            mConsole.write("No tags found:");
        }
        else
        {
            startAgain();
        }
    }


    /**
     * comboID holds MAC, UUID, major and minor in that order, and an empty string acts as a
     * wildcard. The beacon must also be at least as strong as the entry's RSSI threshold. Example:
     * entry {"", "", "5", ""} with threshold -80 matches a beacon at -75 with major 5, but not one
     * at -90 or one with major 6. A non-empty major or minor must parse as an integer, since
     * Integer.valueOf throws otherwise.
     */
    private boolean isCSVTAG(TagToUpdate tagToUpdate, iBeacon bcn)
    {
        String[] comboID=tagToUpdate.getComboID();
        String mac=comboID[0], uuid=comboID[1], maj=comboID[2], min=comboID[3];
        int rssi=tagToUpdate.getRssi();
        if(bcn.getRssi()<rssi)return false;
        if(!mac.equals(""))
        {
            if(!mac.equals(bcn.getMacAddress()))
                return false;
        }
        if(!uuid.equals(""))
        {
            if(!uuid.equals(bcn.getUUID()))
                return false;
        }
        if(!maj.equals(""))
        {
            if(!(Integer.valueOf(maj)==bcn.getMajor()))
                return false;
        }
        if(!min.equals(""))
        {
            if(!(Integer.valueOf(min)==bcn.getMinor()))
                return false;
        }


        return true;
    }

    /**
     * Returns the first found entry that is in neither doneList nor failList, or null once all
     * have been handled; the order follows toUpdateFound's iteration.
     */
    private TagToUpdate getNextItem()
    {
        for (TagToUpdate totag : toUpdateFound.values())
        {
            TagToUpdate done = doneList.get(totag.getComboID());
            TagToUpdate fail = failList.get(totag.getComboID());

            if (done == null && fail == null)
            {
                return totag;
            }
        }

        return null;
    }
    private Console mConsole;
    /**
     * One step of the loop: it either processes the next tag or, when none is left, writes the
     * CSV. Each completion path below calls startAgain to run the next step.
     */
    private void startBatchOperation()
    {
        log("startBatchOperation");
        final TagToUpdate toUpdate = getNextItem();

        if (toUpdate == null)
        {
            compileResults();
            log("endBatchOperation");
        }
        else
        {
            mConsole.write("Currenrt TAG:"+toUpdate.getComboID()[0]);
            otajob = new PerformOTA(mContext, toUpdate.getDevice(), toUpdate, new PerformOTA.OtaCallback() {
                @Override
                public void OnUpdateComplete(TagToUpdate tagToUpdate, JobCalbacks.RESULT result) {
                    calback.onOTADone(tagToUpdate, result, "");
                    log("OnUpdateComplete "+ tagToUpdate.getComboID()[0]);
                    // The tag is marked done whatever the result, so getNextItem never offers it
                    // again.
                    doneList.put(tagToUpdate.getComboID(),tagToUpdate);
                    final TagToUpdate tag = tagToUpdate;
                    final JobCalbacks.RESULT res = result;
                    otajob.destory();
                    // A tag without a config moves straight to the next step, with no LED job
                    // either.
                    if(tag.getConfig()==null)
                    {
                        // no row: a row is made of the config's values
                        startAgain();
                        return;
                    }
                    if(result== JobCalbacks.RESULT.SUCCESS)
                    {
                        mConsole.write("Turning on led");
                        // Runs only after a successful OTA. The constructor connects synchronously
                        // and blocks this callback thread for over 2 s. The row records the OTA
                        // result whichever way the LED job ends.
                        new BlinkLedJob(uiHandler, mContext, tag.getDevice(), new BlinkLedJob.CalBack() {
                            @Override
                            public void onSuccess() {
                                addResult(tag, res);
                                startAgain();
                                mConsole.write("led on success");
                            }

                            @Override
                            public void onFail() {
                                addResult(tag, res);
                                startAgain();

                                mConsole.write("");
                            }
                        },mConsole);
                    }
                    else
                    {
                        addResult(tag, res);
                        startAgain();
                    }
                }

                @Override
                public void OnStatusUpdate(String bytesTransfered)
                {
                    mConsole.write(""+bytesTransfered);
                }


            });


                otajob.start();

        }

    }


    /**
     * Maps the result to the two booleans in the last columns. ota_res is true only for SUCCESS
     * and CONFIG_FAIL_OTA_PASS, and config_res only for SUCCESS and OTA_FAIL_CONFIG_PASS. The
     * RESULT column reads SUCCESS or FAIL. The tag needs a non-null config, since the row reads
     * its fields.
     */
    private void addResult(TagToUpdate tag, JobCalbacks.RESULT result)
    {
        String result_str="";
        boolean ota_res=false,config_res=false;
        String time_now =BasicUtils.getSimpleDateTime();
        if (result== JobCalbacks.RESULT.SUCCESS)
        {
            result_str=JobCalbacks.RESULT.SUCCESS.name();
        }
        else
        {
            result_str="FAIL";
        }
        if(result== JobCalbacks.RESULT.CONFIG_FAIL)
        {
            ota_res=false;
            config_res=false;
        }
        else if(result== JobCalbacks.RESULT.CONFIG_FAIL_OTA_PASS)
        {
            ota_res=true;
            config_res=false;
        }
        else if(result== JobCalbacks.RESULT.OTA_FAIL)
        {
            ota_res=false;
            config_res=false;
        }
        else if(result== JobCalbacks.RESULT.OTA_FAIL_CONFIG_PASS)
        {
            ota_res=false;
            config_res=true;
        }
        else if(result== JobCalbacks.RESULT.SUCCESS)
        {
            ota_res=true;
            config_res=true;
        }
        else if(result== JobCalbacks.RESULT.FAIL)
        {
            ota_res=false;
            config_res=false;
        }
        // The header is added only while the list is empty, so it is always the first CSV line.
        if(results.size()==0)
        {
            String[] res={"Time", "MAC","UUID", "Major","Minor","Discovery RSSI",
                    "MAJOR_TO_WRITE","MINOR_TO_WRITE","UUID_TO_WRITE","TX_POWER","INTERVAL","CALIB_RSSI","Connection Timeout","","","RESULT","","CONFIG_DONE"};
            results.add(res);
        }

        // Lines up with the 18 header columns: the firmware flag and hex path sit under the two
        // blank headers, ota_res under the blank after RESULT, and config_res under CONFIG_DONE.
        String[] row={
                time_now,
                tag.getComboID()[0],
                "",
                "",
                "","-105",
                tag.getConfig().Major+"",
                tag.getConfig().Minor+"",
                tag.getConfig().mUUID.toString(),
                Utils.inttoDb(tag.getConfig().txPower)+"",
                tag.getConfig().Interval+"",
                tag.getConfig().calibratedRSSI+"",
                getConnectableTime(tag.getConfig().ConnectTimeout)+"",
                tag.isFirmwareUpdate()+"",
                tag.getHexPath(),
                result_str,
                ota_res+"",
                config_res+""
        };
        results.add(row);

    }

    private String gethex()
    {
        for(TagToUpdate update:toUpdateList.values())
        {
            if(update.getHexPath()!=null)
            {
              return update.getHexPath();
            }
        }
        return null;
    }

    /**
     * Looks up a label by index; an index outside the eight keys gives null, which the caller's
     * +"" turns into the text "null". Example: 96 gives "1 day", 3 gives null.
     */
    public   String getConnectableTime(int timeoutIndex)
    {

        LinkedHashMap<Integer, String> timeoutQuantamHashMap = new LinkedHashMap<>();
        timeoutQuantamHashMap.put(1, "15 mins");
        timeoutQuantamHashMap.put(2, "30 mins");
        timeoutQuantamHashMap.put(4, "");
        timeoutQuantamHashMap.put(24, "");
        timeoutQuantamHashMap.put(48, "");
        timeoutQuantamHashMap.put(96, "1 day");
        timeoutQuantamHashMap.put(192, "2 days");
        timeoutQuantamHashMap.put(255, "Always");

        return timeoutQuantamHashMap.get(timeoutIndex);
    }
    /**
     * Delays each step by 5 s; once forceStop has run, no new step is scheduled from here.
     */
    private void startAgain()
    {
        if(forcestop)return;
        jobHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                startBatchOperation();
                log("startAgain ");
            }
        },5000);
    }
    /**
     * Stops chaining new steps, destroys any running OTA and writes the rows collected so far.
     */
    public void forceStop()
    {
        forcestop=true;
        if(otajob!=null)
            otajob.destory();
        compileResults();
    }
    private void log(String log)
    {
        Logger.LOG("",log);
    }
    /**
     * Writes to the external storage folder Beacon Manager/OTA Result as "<time> <Name>
     * Result.csv", creating folders as needed. IOExceptions are only printed, and the console
     * reports the path whether or not the write succeeded.
     */
    public void compileResults()
    {

        String foldername="OTA Result";
        String mainFolder="Beacon Manager";
        String csvfile_loc=mainFolder+"/"+foldername;

        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+csvfile_loc);
        String time=BasicUtils.getSimpleDateTime();
        String fileName = time+" "+Name+" Result.csv";

        File file_loc=new File(folder, fileName);
        try
        {

            if(!folder.exists())
                folder.mkdirs();

            file_loc.createNewFile();
            try
            {
                CSVWriter csvWrite = new CSVWriter(new FileWriter(file_loc));

                csvWrite.writeAll(results);
                csvWrite.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        mConsole.write("Result saved to :" + file_loc.getAbsolutePath());
    }
}
