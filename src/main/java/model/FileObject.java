/*
 * Pairs a file id with its URI, read by Gson from the JSON keys "fid" and "uri" or set through the
 * constructor and setters.
 */
package model;

import com.google.gson.annotations.SerializedName;

public class FileObject {
    @SerializedName("fid")
    String fid;

    @SerializedName("uri")
    String fileUri;

    public FileObject(String fid, String fileUri) {
        this.fid = fid;
        this.fileUri = fileUri;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String uri) {
        this.fileUri = uri;
    }

    /**
     * Produces text such as FileObject [fid=5, fileUri=null].
     */
    @Override
    public String toString() {
        return "FileObject [fid=" + fid + ", fileUri=" + fileUri + "]";
    }

}
