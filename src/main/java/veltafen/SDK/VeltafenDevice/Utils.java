/*
 * Reads Regions.json from the app's assets and parses it with Gson into Region objects kept under
 * a top-level regions key.
 */
package veltafen.SDK.VeltafenDevice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Utils {

    private static final String RegionsJsonFileName = "Regions.json";

    /**
     * Returns null when the asset cannot be read and an empty list when Gson yields no object, as
     * with an empty file. Otherwise it returns the parsed list, which is null if the JSON has no
     * regions key.
     */
    public static ArrayList<Region> getRegionsFromJSON(Context context) {

        ArrayList<Region> regions = new ArrayList<>();
        String regionsJson = Utils.loadJSONFromAsset(context, RegionsJsonFileName);
        if (regionsJson == null)
            return null;

        // A default Gson matches fields by their SerializedName values; the Expose marks do
        // nothing unless excludeFieldsWithoutExposeAnnotation is set.
        Gson gson = new Gson();
        RegionsSkeleton regionsSkeleton = gson.fromJson(regionsJson, RegionsSkeleton.class);
        if (regionsSkeleton != null) {
            regions = regionsSkeleton.getRegions();
        }
        return regions;
    }

    private static String loadJSONFromAsset(Context context, String fileName) {
        String json = null;
        try {
            // The asset is read in one call into a buffer sized by available() and decoded as
            // UTF-8. Any IOException is printed and turned into a null result.
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Mirrors the shape of the JSON root so that Gson can map the regions array onto it.
     */
    private class RegionsSkeleton{

        @Expose
        @SerializedName("regions")
        private ArrayList<Region> regions = null;

        public ArrayList<Region> getRegions() {
            return regions;
        }

        public void setRegions(ArrayList<Region> regions) {
            this.regions = regions;
        }

    }
}
