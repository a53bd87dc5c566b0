/*
 * Holds one node record that Gson builds from JSON, matching fields to the names in the
 * SerializedName annotations. Most values arrive wrapped: each Field* inner class holds an "und"
 * list, and its accessor returns the first element, so a value is reached in steps such as
 * getFieldLocation().getNodeLocation().getLat(). The fields without annotations (the description
 * and address strings, the coordinate, the multistage list and the description wrapper) are filled
 * through their setters. Equality and hashing rest on nid alone, so collections treat two
 * instances with the same nid as one record.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

/**
 * The class is Parcelable, but its describeContents and writeToParcel define nothing beyond the
 * interface. Its identity for equals and hashCode is the integer nid and nothing else.
 */
public class NodeItemSingle implements Parcelable
{
    /**
     * Filled from "field_type". Read the numeric term through getFieldType().getType().getTid().
     * This is null if the key is absent from the JSON.
     */
    @SerializedName("field_type")
    FieldType fieldType;
    /**
     * A plain int, so it stays 0 when the JSON has no "status" key.
     */
    @SerializedName("status")
    int status;

    @SerializedName("title")
    String title;

    @SerializedName("field_location")
    FieldLocation fieldLocation;

    @SerializedName("field_addressstring")
    FieldAddressString fieldAddressString;

    /**
     * This field and nodeAddressString have no serialized name. They are set through
     * setNodeDescription and setNodeAddressString, and toString prints them directly.
     */
    String nodeDescription;
    String nodeAddressString;

    @SerializedName("field_damagelevel")
    FieldDamageLevel fieldDamageLevel;
    /**
     * This list is set through setFieldMultistages, and toString prints it through each
     * FieldMultistage.toString.
     */
    ArrayList<FieldMultistage> fieldMultistages;

     @SerializedName("nid")
    int nid;

    @SerializedName("created")
    long created;
    @SerializedName("changed")
    long changed;

    @SerializedName("uid")
    int uid;

    Object multiStage;

    /**
     * Set only through setCoordinate. Nothing in this class derives it from the lat and lon inside
     * fieldLocation, so the two can differ.
     */
    LatLng coordinate;

     /**
      * Has no serialized name and is set through setFieldDescription. Until then,
      * getFieldDescription returns null.
      */
     FieldDescription fieldDescription;
    public void setFieldDescription(FieldDescription fieldDescription) {
        this.fieldDescription = fieldDescription;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public FieldDescription getFieldDescription() {
        return fieldDescription;
    }

    public FieldLocation getFieldLocation() {
        return fieldLocation;
    }

    public FieldAddressString getFieldAddressString() {
        return fieldAddressString;
    }

    /**
     * Wraps the description as a list under "und". Only the first entry is exposed.
     */
    public class FieldDescription
    {
        @SerializedName("und")
        ArrayList<NodeDescription> und;

        /**
         * Returns the first list entry. An empty list throws IndexOutOfBoundsException, and a
         * missing "und" key leaves the list null, which throws NullPointerException.
         */
        public NodeDescription getNodeDescription()
        {
            return und.get(0);
        }

        public class NodeDescription
        {
            @SerializedName("value")
            String nodeDescriptionField;

            /**
             * Stored alongside the "value" text, but no getter here returns it.
             */
            @SerializedName("safe_value")
            String nodeDescriptionSaveValueField;

            public String getNodeDescriptionField() {
                return nodeDescriptionField;
            }
        }
    }

    public class FieldType
    {
        @SerializedName("und")
        ArrayList<ObjectType> und;

        /**
         * Same first-entry rule as the other wrappers: the list must hold at least one element.
         */
        public ObjectType getType()
        {
            return und.get(0);
        }

        public class ObjectType
        {
            @SerializedName("tid")
            int tid;

            /**
             * This is the number a caller uses to tell node types apart. It is 0 when the JSON
             * entry lacks "tid".
             */
            public int getTid()
            {
                return tid;
            }
        }
    }

    public class FieldLocation
    {
        @SerializedName("und")
        ArrayList<NodeLocation> und;

        /**
         * Returns the first location entry. An empty or absent list fails as in
         * getNodeDescription.
         */
        public NodeLocation getNodeLocation()
        {
            return und.get(0);
        }

        public class NodeLocation
        {
            /**
             * The raw "geom" text is kept next to the separate lat and lon numbers. The class does
             * not parse it.
             */
            @SerializedName("geom")
            String pointLocation;

            @SerializedName("geo_type")
            String geo_type;

            /**
             * As primitives, lat and lon default to 0.0 when their keys are missing. A missing
             * coordinate therefore reads as 0.0, 0.0 rather than as null.
             */
            @SerializedName("lat")
            double lat;

            @SerializedName("lon")
            double lon;

            public String getPointLocation() {
                return pointLocation;
            }

            public String getGeo_type() {
                return geo_type;
            }

            public double getLat() {
                return lat;
            }

            public double getLon() {
                return lon;
            }
        }
    }

    public class FieldAddressString
    {
        @SerializedName("und")
        ArrayList<NodeAddressString> und;

        /**
         * An address entry with a format string and the address text. The setter lets callers
         * replace the text after parsing.
         */
        public class NodeAddressString
        {

            @SerializedName("format")
            String formatString;

            @SerializedName("value")
            String fieldString;

            public String getFieldAddressString() {
                return fieldString;
            }

            public void setFieldAddressString(String fieldAddressString) {

                this.fieldString = fieldAddressString;
            }
        }

        /**
         * First-entry accessor: it requires a non-empty "und" list.
         */
        public NodeAddressString getNodeAddressString()
        {
            return  und.get(0);
        }
    }

    public void setFieldDamageLevel(FieldDamageLevel fieldDamageLevel) {
        this.fieldDamageLevel = fieldDamageLevel;
    }

    public void setNodeDescription(String nodeDescription) {
        this.nodeDescription = nodeDescription;
    }

    public String getNodeDescription() {
        return nodeDescription;
    }

    public FieldDamageLevel getFieldDamageLevel() {
        return fieldDamageLevel;
    }

    /**
     * FieldDamageLevel does not override toString, so the node's toString prints it as the default
     * class-name-and-hash form.
     */
    public class FieldDamageLevel
    {
        @SerializedName("und")
        ArrayList<DamageLevel> und;

        public DamageLevel getDamageLevel()
        {
            return und.get(0);
        }

        public class DamageLevel
        {
            /**
             * Read from the entry's "value" key as an int. It is 0 when absent.
             */
            @SerializedName("value")
            int damagelevel;

            public int getDamageLevel() {
                return damagelevel;
            }
        }
    }

    /**
     * A static nested class, so it can be created without an outer NodeItemSingle, as its CREATOR
     * does. Each of its maps takes a JSON object whose keys point to lists of typed entries.
     */
    public static class FieldMultistage implements Parcelable
    {
        @SerializedName("id")
        int id;

        /**
         * No getter or setter exposes this map. It shows only in toString.
         */
        @SerializedName("field_multistage_name")
        Map< String, ArrayList<FieldMultistageName>> multiStageNames;

        @SerializedName("field_multistage_photo")
        Map< String, ArrayList<FieldMultistagePhoto>> multiStagesPhotoes;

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

        /**
         * Returning 0 tells Android that the parcel holds no file descriptors.
         */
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
         * Android finds this public static CREATOR to rebuild instances from a Parcel.
         * createFromParcel delegates to the Parcel constructor, and newArray returns an array of
         * the given size with every slot null.
         */
        public static final Parcelable.Creator<FieldMultistage> CREATOR =
                new Parcelable.Creator<FieldMultistage>() {

                    @Override
                    public FieldMultistage createFromParcel(Parcel source) {
                        return new FieldMultistage(source);
                    }


                    @Override
                    public FieldMultistage[] newArray(int size) {
                        return new FieldMultistage[size];
                    }
                };

        /**
         * Prints the four maps but not id. Their entries print through each entry class's own
         * toString.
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
         * toString prints only the number. For example, a value of 3 prints as "3" inside the map
         * printed by FieldMultistage.toString.
         */
        public class FieldMultistageRecoveryStatus {
            @SerializedName("value")
            int fieldMultistageRecStatus;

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
         * value is read as a long from "value". The three strings come from the time zone keys and
         * the date type key as they are, with no conversion here.
         */
        public class FieldMultistageDate {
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
         * toString shows only uri, filename and filesize. fid, uid, status, width and height are
         * parsed but left out.
         */
        public class FieldMultistagePhoto {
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
            @SerializedName("width")
            int width;
            @SerializedName("height")
            int height;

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
         * Private, so code outside FieldMultistage cannot name the element type of
         * multiStageNames.
         */
        private class FieldMultistageName {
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
    public ArrayList<FieldMultistage> getFieldMultistages() {
        return fieldMultistages;
    }

    /**
     * A static nested holder for country, administrative area and locality. Only locality has
     * accessors.
     */
    public static class FieldAddress implements Parcelable
    {
        @SerializedName("country")
        String country;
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

        /**
         * 0 means no file descriptors in the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }


    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFieldMultistages(ArrayList<FieldMultistage> fieldMultistages) {
        this.fieldMultistages = fieldMultistages;
    }



    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }



    /**
     * The label reads "NodeItem". nid is appended after a space rather than a comma.
     */
    @Override
    public String toString() {
        return "NodeItem{" +
                "nodeDescription=" + nodeDescription +
                ", nodeAddressString='" + nodeAddressString + '\'' +
                ", fieldDamageLevel=" + fieldDamageLevel +
                ", fieldMultistages=" + fieldMultistages+
                " nid= "+nid+
                '}';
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

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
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

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Two nodes are equal when both have the same runtime class and the same nid. For example, nid
     * 42 with title A equals nid 42 with title B.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof keeps a subclass instance from equalling a plain
        // NodeItemSingle, so the check stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        NodeItemSingle nodeItem = (NodeItemSingle) o;

        return nid == nodeItem.nid;

    }

    /**
     * Returning nid keeps hashCode consistent with equals: nid 42 gives hash 42, so equal nodes
     * land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return nid;
    }
}
