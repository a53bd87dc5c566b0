/*
 * An OrmLite DAO over the category table, built and cached by DatabaseHelper, which keeps one
 * instance.
 */
package library;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import model.CategoryItem;

/** Categories are keyed by their tid, which the callers pass as a number. */
public class CategoryItemDAO extends BaseDaoImpl<CategoryItem, Integer> {

    public CategoryItemDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CategoryItem.class);
    }

    /**
     * Returns every stored category, or an empty list when there are none; no order is requested.
     */
    public List<CategoryItem> getAllCategories() throws SQLException {
        return queryForAll();
    }
}
