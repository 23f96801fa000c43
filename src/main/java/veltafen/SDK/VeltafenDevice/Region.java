/*
 * Describes a beacon region by uuid, major, minor and name. Gson fills it from JSON through the
 * serialized names, and Android carries it between components as a Parcelable. Reading a Parcel
 * and writing one use the same fixed field order.
 */
package veltafen.SDK.VeltafenDevice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Region  implements Parcelable {

    /**
     * Parcelable requires this; it rebuilds a Region through the Parcel constructor and allocates
     * typed arrays.
     */
    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    /**
     * A null uuid, major or minor stays null, and the manager's duplicate check treats two nulls
     * as equal.
     */
    @Expose
    @SerializedName("uuid")
    private String uuid = null;

    @Expose
    @SerializedName("major")
    private Integer major = null;

    @Expose
    @SerializedName("minor")
    private Integer minor = null;

    @Expose
    @SerializedName("name")
    private String name;

    public Region (Parcel in) {
        // Fields are read in the order writeToParcel writes them: uuid, major, minor, name.
        // Changing the order on one side only shifts every value into the wrong field.
        this.uuid = (String)in.readValue(String.class.getClassLoader());
        this.major = (Integer)in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer)in.readValue(Integer.class.getClassLoader());
        this.name = (String)in.readValue(String.class.getClassLoader());
    }

    public Region (String name , String uuid, Integer major, Integer minor) {

        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each entry with its type, so a null field comes back as null after the
        // round trip.
        dest.writeValue(this.uuid);
        dest.writeValue(this.major);
        dest.writeValue(this.minor);
        dest.writeValue(this.name);
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {return name;}

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }
}
