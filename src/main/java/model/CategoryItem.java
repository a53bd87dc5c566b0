/*
 * Holds one category as both a Gson target and an ORMLite row in table "categoryitems". Each
 * stored field pairs a JSON key with a column name, and tid serves as the primary key.
 */
package model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "categoryitems")
public class CategoryItem {

    /**
     * The column names are constants so that the annotations below can refer to them; renaming one
     * changes the stored schema.
     */
    final static private String CATEGORYITEM_TID = "categoryitem_tid";
    final static private String CATEGORYITEM_DESCRIPTION = "categoryitem_description";
    final static private String CATEGORYITEM_NAME = "categoryitem_name";
    final static private String CATEGORYITEM_ICON = "categoryitem_icon";

    /**
     * Primary key (id = true), so a second row with the same tid refers to the same record.
     */
    @SerializedName("tid")
    @DatabaseField(columnName = CATEGORYITEM_TID, dataType = DataType.STRING, canBeNull = true, id = true)
    private String tid;

    @SerializedName("description")
    @DatabaseField(columnName = CATEGORYITEM_DESCRIPTION, dataType = DataType.STRING, canBeNull = true)
    private String description;

    @SerializedName("name")
    @DatabaseField(columnName = CATEGORYITEM_NAME, dataType = DataType.STRING, canBeNull = true)
    private String name;

    /**
     * Stored as a foreign reference to a CategoryIcon row: foreignAutoCreate inserts the icon when
     * the category is saved, and foreignAutoRefresh loads it when the category is queried.
     */
    @SerializedName("icon")
    @DatabaseField(columnName = CATEGORYITEM_ICON, canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private CategoryIcon icon;

    private Integer Id;

    boolean categoryStatus;

    public boolean getCategoryStatus() {
        return categoryStatus;
    }

    public void setCategoryStatus(boolean categoryStatus) {
        this.categoryStatus = categoryStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public CategoryIcon getIcon() {
        return icon;
    }

    public void setIcon(CategoryIcon icon) {
        this.icon = icon;
    }

    /**
     * Returns the bare name, so a category without a name prints as null.
     */
    @Override
    public String toString() {
        return name;
    }
}
