/*
 * Models one node record that Gson decodes from JSON keyed by the @SerializedName values, with
 * nested types for the type term, multistage entries (names, photos, dates and recovery status),
 * the damage level and address parts. Identity rests on nid alone through equals and hashCode, so
 * sets and maps treat items with the same nid as one. The Parcel constructor and CREATOR rebuild
 * an item from uid, nid, title, status, the multistage list and the location string, read in that
 * fixed order. The coordinate, address and description fields have no JSON annotation and are
 * usually filled through setters.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class NodeItem implements Parcelable{

    /**
     * These are plain ints read from JSON numbers. A missing key leaves 0, so every item decoded
     * without "nid" compares equal to every other such item.
     */
    @SerializedName("uid")
    int uid;

    @SerializedName("nid")
    int nid;

    @SerializedName("node_title")
    String title;

    @SerializedName("node_status")
    int status;

    /**
     * Both timestamps are copied as raw long numbers; this class does no unit or time-zone
     * conversion.
     */
    @SerializedName("created")
    long created;

    @SerializedName("changed")
    long changed;

    @SerializedName("field_type")
    FieldType fieldType;

    /**
     * An item can carry several multistage entries; the list stays null when the JSON lacks the
     * key.
     */
    @SerializedName("field_multistage")
    ArrayList<FieldMultistage> fieldMultistages;

    /**
     * The location stays a raw string. Nothing here parses it into coordinate, so the two can
     * disagree until a caller sets coordinate.
     */
    @SerializedName("field_location")
    String point;

    @SerializedName("field_damagelevel")
    FieldDamageLevel fieldDamageLevel;

    LatLng coordinate;
    String fieldAddressString;

    String nodeAddressString;

    String nodeDescription;

    public String getFieldAddressString() {
        return fieldAddressString;
    }

    public void setFieldAddressString(String fieldAddressString) {
        this.fieldAddressString = fieldAddressString;
    }

    /**
     * Prints only nid, the address string and the title, for example NodeItem{nid=7,
     * fieldAddressString=null, title='x'}.
     */
    @Override
    public String toString() {
        return "NodeItem{" +
                "nid=" + nid +
                ", fieldAddressString=" + fieldAddressString +
                ", title='" + title + '\'' +
                '}';
    }

    public void setFieldDamageLevel(FieldDamageLevel fieldDamageLevel) {
        this.fieldDamageLevel = fieldDamageLevel;
    }

    public FieldDamageLevel getFieldDamageLevel() {
        return fieldDamageLevel;
    }

    public void setNodeDescription(String nodeDescription) {
        this.nodeDescription = nodeDescription;
    }

    public String getNodeDescription() {
        return nodeDescription;
    }

    public String getNodeAddressString() {
        return nodeAddressString;
    }

    public void setNodeAddressString(String nodeAddressString) {
        this.nodeAddressString = nodeAddressString;
    }

    public long getChanged() {
        return changed;
    }

    public void setChanged(long changed) {
        this.changed = changed;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<FieldMultistage> getFieldMultistages() {
        return fieldMultistages;
    }

    public void setFieldMultistages(ArrayList<FieldMultistage> fieldMultistages) {
        this.fieldMultistages = fieldMultistages;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }
    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public String getPoint() {
        return point;
    }

    /**
     * Returns 0 because no file descriptors are part of the parcel contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Reads uid, nid, title, status, the multistage list and point in that order. The parcel must
     * hold its values in exactly this order, or each read picks up the wrong slot. Fields not read
     * here, such as created, fieldType and coordinate, keep their defaults.
     */
    public NodeItem(Parcel in) {
        uid = in.readInt();
        nid = in.readInt();
        title = in.readString();
        status = in.readInt();
        // Passing FieldMultistage's class loader lets the parcel resolve the element class while
        // rebuilding the list.
        fieldMultistages = in.readArrayList(FieldMultistage.class.getClassLoader());
        point = in.readString();
    }

    /**
     * Android looks up this static CREATOR to unparcel a NodeItem. newArray returns a typed array
     * whose slots are all null.
     */
    public static final Creator<NodeItem> CREATOR = new Creator<NodeItem>() {
        @Override
        public NodeItem createFromParcel(Parcel in) {
            return new NodeItem(in);
        }

        @Override
        public NodeItem[] newArray(int size) {
            return new NodeItem[size];
        }
    };

    /**
     * Compares only nid: two items with nid 42 and different titles are equal. The getClass check
     * makes an instance of a subclass never equal to a plain NodeItem.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeItem nodeItem = (NodeItem) o;

        return nid == nodeItem.nid;
    }

    /**
     * Returns nid itself so that equal items hash alike; nid 42 hashes to 42.
     */
    @Override
    public int hashCode() {
        return nid;
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing NodeItem, as in item.new
     * FieldType().
     */
    public class FieldType{
        @SerializedName("tid")
        int type;

        public int getType() {
            return type;
        }

        /**
         * Gives the decimal term id, so type 5 becomes "5".
         */
        @Override
        public String toString() {
            return Integer.toString(type);
        }

        public void setType(int type) {

            this.type = type;
        }
    }

    /**
     * Static nested class, so it can be created without a NodeItem, though its own inner classes
     * still need a FieldMultistage instance.
     */
    public static class FieldMultistage implements Parcelable {

        @SerializedName("id")
        int id;

        /**
         * Each of these maps takes a JSON object whose string keys each lead to an array of
         * entries; the keys are kept exactly as received.
         */
        @SerializedName("field_multistage_name")
        Map<String, ArrayList<FieldMultistageName>> multiStageNames;

        @SerializedName("field_multistage_photo")
        Map<String, ArrayList<FieldMultistagePhoto>> multiStagesPhotoes;

        @SerializedName("field_multistage_date")
        Map<String, ArrayList<FieldMultistageDate>> multiStagesDates;

        @SerializedName("field_multistage_recoverystatus")
        Map<String, ArrayList<FieldMultistageRecoveryStatus>> multiStagesRecoveryStatus;

        public Map<String, ArrayList<FieldMultistageRecoveryStatus>> getMultiStagesRecoveryStatus() {
            return multiStagesRecoveryStatus;
        }

        public void setMultiStagesRecoveryStatus(Map<String, ArrayList<FieldMultistageRecoveryStatus>> multiStagesRecoveryStatus) {
            this.multiStagesRecoveryStatus = multiStagesRecoveryStatus;
        }

        public Map<String, ArrayList<FieldMultistageDate>> getMultiStagesDates() {
            return multiStagesDates;
        }

        public void setMultiStagesDates(Map<String, ArrayList<FieldMultistageDate>> multiStagesDates) {
            this.multiStagesDates = multiStagesDates;
        }

        public Map<String, ArrayList<FieldMultistagePhoto>> getMultiStagesPhotoes() {
            return multiStagesPhotoes;
        }

        public void setMultiStagesPhotoes(Map<String, ArrayList<FieldMultistagePhoto>> multiStagesPhotoes) {
            this.multiStagesPhotoes = multiStagesPhotoes;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public FieldMultistage(Parcel in) {

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        /**
         * Used by readArrayList in NodeItem's Parcel constructor to rebuild each list element
         * through the Parcel constructor above.
         */
        public static final Creator<FieldMultistage> CREATOR = new Creator<FieldMultistage>() {
            @Override
            public FieldMultistage createFromParcel(Parcel in) {
                return new FieldMultistage(in);
            }

            @Override
            public FieldMultistage[] newArray(int size) {
                return new FieldMultistage[size];
            }
        };

        /**
         * Prints all four maps, and each map prints its entries through their own toString
         * methods.
         */
        @Override
        public String toString() {
            return "FieldMultistage{" +
                    "multiStageNames=" + multiStageNames +
                    ", multiStagesPhotoes=" + multiStagesPhotoes +
                    ", multiStagesDates=" + multiStagesDates +
                    ", multiStagesRecoveryStatus=" + multiStagesRecoveryStatus +
                    '}';
        }

        /**
         * Holds the recovery status as an int read from "value"; toString gives its decimal form,
         * so 2 prints as "2".
         */
        public class FieldMultistageRecoveryStatus{
            @SerializedName("value")
            int fieldMultistageRecStatus;

            @Override
            public String toString() {
                return Integer.toString(fieldMultistageRecStatus);
            }

            public int getFieldMultistageRecStatus() {
                return fieldMultistageRecStatus;
            }

            public void setFieldMultistageRecStatus(int fieldMultistageRecStatus) {
                this.fieldMultistageRecStatus = fieldMultistageRecStatus;
            }
        }

        /**
         * Holds one date entry: a long value plus the time-zone strings and date type, all copied
         * without conversion.
         */
        public class FieldMultistageDate{
            @SerializedName("value")
            long value;

            @SerializedName("timezone")
            String timeZone;

            @SerializedName("timezone_db")
            String timeZone_db;

            @SerializedName("date_type")
            String date_type;

            public long getValue() {
                return value;
            }

            public void setValue(long value) {
                this.value = value;
            }

            public String getTimeZone() {
                return timeZone;
            }

            public void setTimeZone(String timeZone) {
                this.timeZone = timeZone;
            }

            public String getTimeZone_db() {
                return timeZone_db;
            }

            public void setTimeZone_db(String timeZone_db) {
                this.timeZone_db = timeZone_db;
            }

            public String getDate_type() {
                return date_type;
            }

            public void setDate_type(String date_type) {
                this.date_type = date_type;
            }
        }

        /**
         * Metadata for one photo file. Only uri and filename have getters, and toString shows uri,
         * filename and filesize.
         */
        public class FieldMultistagePhoto{
            @SerializedName("fid")
            int fid;

            @SerializedName("uid")
            int uid;

            @SerializedName("filename")
            String filename;

            @SerializedName("uri")
            String uri;

            @SerializedName("filesize")
            long filesize;

            @SerializedName("status")
            int status;

            @SerializedName("height")
            int height;

            @SerializedName("width")
            int width;

            @Override
            public String toString() {
                return "FieldMultistagePhoto{" +
                        "uri='" + uri + '\'' +
                        ", filename='" + filename + '\'' +
                        ", filesize=" + filesize +
                        '}';
            }

            public String getUri() {
                return uri;
            }

            public String getFilename() {

                return filename;
            }

            public void setFilename(String filename) {
                this.filename = filename;
            }
        }

        /**
         * Private with no getters, so its values can be reached only through FieldMultistage's
         * toString.
         */
        private class FieldMultistageName{

            @SerializedName("value")
            String value;

            @SerializedName("safe_value")
            String safe_value;

            @Override
            public String toString() {
                return "FieldMultistageName{" +
                        "value='" + value + '\'' +
                        ", safe_value='" + safe_value + '\'' +
                        '}';
            }
        }
    }

    /**
     * Keeps the damage level as the string from "value"; it is never parsed into a number.
     */
    public class FieldDamageLevel{

        @SerializedName("value")
        String fieldDamageLevelValue;

        public String getFieldDamageLevelValue() {
            return fieldDamageLevelValue;
        }

        public void setFieldDamageLevelValue(String fieldDamageLevelValue) {
            this.fieldDamageLevelValue = fieldDamageLevelValue;
        }

        @Override
        public String toString() {
            return "FieldDamageLevel{" +
                    "fieldDamageLevelValue='" + fieldDamageLevelValue + '\'' +
                    '}';
        }
    }

    /**
     * Holds both "value" and "safe_value", but only "value" has a getter and appears in toString.
     */
    public class NodeDescription{

        @SerializedName("value")
        String nodeDescriptionField;

        @SerializedName("safe_value")
        String nodeDescriptionSaveValueField;

        public String getNodeDescriptionField() {
            return nodeDescriptionField;
        }

        @Override
        public String toString() {
            return "NodeDescription{" +
                    "nodeDescriptionField='" + nodeDescriptionField + '\'' +
                    '}';
        }
    }

    /**
     * Pairs "format" with "value"; getFieldAddressString and its setter read and write value, not
     * format.
     */
    public class FieldAddressString{

        @SerializedName("format")
        String formatString;

        @SerializedName("value")
        String fieldString;

        public String getFieldAddressString() {
            return fieldString;
        }

        public void setFieldAddressString(String fieldString) {
            this.fieldString = fieldString;
        }
    }

    /**
     * Static nested class holding administrative_area, locality and country, with accessors for
     * locality only.
     */
    public static class FieldAddress implements Parcelable{

        @SerializedName("administrative_area")
        String administrative_area;

        @SerializedName("locality")
        String locality;

        public String getLocality() {
            return locality;
        }

        public void setLocality(String locality) {
            this.locality = locality;
        }

        @SerializedName("country")
        String country;

        /**
         * Returns 0 because no file descriptors are included.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }
}
