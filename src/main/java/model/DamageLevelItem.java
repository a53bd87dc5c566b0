/*
 * Holds one damage level as an ORMLite row in damagelevelitems, with the filter screen's tick kept
 * alongside it in memory only.
 */
package model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One damage level, keyed by its id. damagelevelStatus is the filter screen's check mark and is
 * not stored.
 */
@DatabaseTable(tableName = "damagelevelitems")
public class DamageLevelItem {

    @DatabaseField(columnName = "damagelevel_id", id = true)
    private int id;

    @DatabaseField(columnName = "damagelevel_name")
    private String name;

    @DatabaseField(columnName = "damagelevel_subtitle")
    private String subtitle;

    private boolean damagelevelStatus;

    /**
     * ORMLite needs a no-argument constructor to create each row object before it fills the
     * annotated fields.
     */
    DamageLevelItem() {
    }

    public DamageLevelItem(int id, String name, String subtitle) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean getDamagelevelStatus() {
        return damagelevelStatus;
    }

    public void setDamagelevelStatus(boolean damagelevelStatus) {
        this.damagelevelStatus = damagelevelStatus;
    }

    /**
     * Returns only the name, so anything that prints the item with toString shows just its name; a
     * null name gives null.
     */
    @Override
    public String toString() {
        return name;
    }
}
