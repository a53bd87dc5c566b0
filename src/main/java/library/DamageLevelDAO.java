/*
 * OrmLite DAO for the stored damage levels, created and cached by DatabaseHelper.
 */
package library;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import model.DamageLevelItem;

public class DamageLevelDAO extends BaseDaoImpl<DamageLevelItem, Integer> {

    public DamageLevelDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DamageLevelItem.class);
    }

    /** All levels, lowest id first. */
    public List<DamageLevelItem> getAllDamageLevels() throws SQLException {
        // Sorts by the column name damagelevel_id; renaming that column in DamageLevelItem makes
        // this query fail with SQLException.
        return queryBuilder().orderBy("damagelevel_id", true).query();
    }
}
