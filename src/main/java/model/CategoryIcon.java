/*
 * Maps one category icon row for ORMLite and Gson: the JSON key uri fills the categoryicon_uri
 * column, and getUri hands that value back.
 */
package model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category's icon file. Its row id is generated, so saving a category creates its icon row.
 */
@DatabaseTable(tableName = "categoryicons")
public class CategoryIcon {

    @DatabaseField(generatedId = true)
    private int id;

    @SerializedName("uri")
    @DatabaseField(columnName = "categoryicon_uri")
    private String uri;

    public String getUri() {
        return uri;
    }
}
