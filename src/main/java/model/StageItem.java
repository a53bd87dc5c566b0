/*
 * Holds one photo stage of an object being added, and lets Android pass it between screens as a
 * Parcelable. The constructor takes all five values. The fid of the upload, the status and the
 * date can change later through setters, while the bitmap and the photo name stay fixed.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 */
package model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a new object with its stage: the uploaded file's fid, the status (1 to 3, as text)
 * and the date in the date picker's format.
 */
public class StageItem implements Parcelable {
    private Bitmap photo;
    private String photoName;
    private String fid;
    private String status;
    private String date;

    public StageItem(Bitmap photo, String photoName, String fid, String status, String date) {
        this.photo = photo;
        this.photoName = photoName;
        this.fid = fid;
        this.status = status;
        this.date = date;
    }

    StageItem(Parcel in) {
        // Reads in exactly the order that writeToParcel writes: bitmap, photo name, fid, status,
        // date. Java evaluates the arguments left to right, so reordering either side would put
        // strings into the wrong fields.
        this(in.readParcelable(Bitmap.class.getClassLoader()), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getPhotoName() {
        return photoName;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "StageItem{photoName='" + photoName + "', fid=" + fid + ", status=" + status + ", date=" + date + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(photo, flags);
        dest.writeString(photoName);
        dest.writeString(fid);
        dest.writeString(status);
        dest.writeString(date);
    }

    /**
     * Android looks up this static field by name to rebuild StageItems from a Parcel, for example
     * the stages_list array that the add screen's bundle carries.
     */
    public static final Creator<StageItem> CREATOR = new Creator<StageItem>() {
        @Override
        public StageItem createFromParcel(Parcel in) {
            return new StageItem(in);
        }

        @Override
        public StageItem[] newArray(int size) {
            return new StageItem[size];
        }
    };
}
