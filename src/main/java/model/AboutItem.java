/*
 * Maps a JSON object whose "field_body" holds an "und" array;
 * getFieldBody().getFieldBody().getAboutText() returns the "value" string of that array's first
 * entry.
 */
package model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AboutItem {

    @SerializedName(value = "field_body")
    public FieldBody fieldBody;

    public FieldBody getFieldBody() {
        return fieldBody;
    }

    public class FieldBody{

        @SerializedName("und")
        ArrayList<FieldAboutBody> und;

        public FieldAboutBody getFieldBody(){
            // Reads only entry 0: an empty array throws IndexOutOfBoundsException, and a missing
            // "und" key leaves the list null.
            return und.get(0);
        }

        public class FieldAboutBody {
            @SerializedName(value = "value")
            String body;

            public String getAboutText() {
                return body;
            }
        }
    }
}
