/*
 * Opens the SQLite file through OrmLite and creates the damage level, category icon and category
 * tables on first use. One helper per process is built by initDatabaseHelper, called from the
 * application's onCreate, and handed out by getDatabaseHelper. It caches one DAO per table and
 * saves whole lists through them row by row.
 */
package library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import model.CategoryIcon;
import model.CategoryItem;
import model.DamageLevelItem;

/**
 * The local database of damage levels and categories (with their icons), filled from the backend.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "talvatra.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper databaseHelper;

    private DamageLevelDAO damageLevelDAO;
    private CategoryItemDAO categoryItemDAO;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** Called by the application when it starts. */
    public static void initDatabaseHelper(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Returns null until initDatabaseHelper has run.
     */
    public static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DamageLevelItem.class);
            TableUtils.createTable(connectionSource, CategoryIcon.class);
            TableUtils.createTable(connectionSource, CategoryItem.class);
        } catch (SQLException e) {
            // onCreate cannot declare the checked SQLException, so it is rethrown unchecked and
            // table creation stops at the failing table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized lazy creation, so concurrent callers share one DAO built on the helper's
     * connection source.
     */
    public synchronized DamageLevelDAO getDamageLevelDAO() throws SQLException {
        if (damageLevelDAO == null) {
            damageLevelDAO = new DamageLevelDAO(getConnectionSource());
        }
        return damageLevelDAO;
    }

    public synchronized CategoryItemDAO getCategoryItemDAO() throws SQLException {
        if (categoryItemDAO == null) {
            categoryItemDAO = new CategoryItemDAO(getConnectionSource());
        }
        return categoryItemDAO;
    }

    public void saveDamageLevels(List<DamageLevelItem> damageLevels) throws SQLException {
        // createOrUpdate inserts rows with a new id and updates existing ones; with no
        // transaction, a failure partway leaves the earlier rows stored and throws.
        for (DamageLevelItem item : damageLevels) {
            getDamageLevelDAO().createOrUpdate(item);
        }
    }

    public void saveCategories(List<CategoryItem> categories) throws SQLException {
        for (CategoryItem item : categories) {
            getCategoryItemDAO().createOrUpdate(item);
        }
    }
}
