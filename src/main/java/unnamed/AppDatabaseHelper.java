/*
 * A process-wide SQLite helper with one row per tracked promoted app, mapped to and from
 * PromotedApp field by field. Callers get the single instance through getHelper, then insert rows,
 * update them by app id, or read them back. Inserts and updates share the toValues mapping, and
 * the reader must name the same columns. A new field therefore needs matching changes in onCreate,
 * toValues and getAllPromotedApps.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: one table of tracked promoted apps.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "promoted_apps";
    /**
     * Created lazily on first use. It is built on the application context, so holding it does not
     * keep an activity alive.
     */
    private static AppDatabaseHelper helper;

    private AppDatabaseHelper(Context context) {
        super(context, "applike.db", null, 1);
    }

    /**
     * Synchronized so two threads racing on the first call cannot each create a helper.
     */
    public static synchronized AppDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new AppDatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. app_id is not unique, so inserting
        // the same app twice yields two rows.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT,"
                + " installed INTEGER, candidate_date TEXT, played_secs INTEGER, current_level INTEGER,"
                + " last_time_booked INTEGER, max_level INTEGER, max_level_time INTEGER, current_level_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues toValues(PromotedApp app) {
        ContentValues values = new ContentValues();
        values.put("app_id", app.getAppId());
        // The int status code is stored as is.
        values.put("installed", app.isInstalled());
        values.put("candidate_date", app.getCandidateDate());
        values.put("played_secs", app.getPlayedSecs());
        values.put("current_level", app.getCurrentLevel());
        values.put("last_time_booked", app.getLastTimeBooked());
        values.put("max_level", app.getMaxLevel());
        values.put("max_level_time", app.getMaxLevelTime());
        values.put("current_level_time", app.getCurrentLevelTime());
        return values;
    }

    public void insertAppToTrack(Context context, PromotedApp app) {
        getWritableDatabase().insert(TABLE, null, toValues(app));
    }

    public void updateAppToTrack(Context context, PromotedApp app) {
        // Matches on app_id, so every row with that id gets the same values. If the app was never
        // inserted, no row changes.
        getWritableDatabase().update(TABLE, toValues(app), "app_id = ?", new String[]{app.getAppId()});
    }

    /**
     * The tracked apps in the order inserted; a limit of 0 means all.
     */
    public List<PromotedApp> getAllPromotedApps(Context context, int limit) {
        List<PromotedApp> apps = new ArrayList<>();
        // Ordering by the autoincrement _id gives insertion order. A limit of 3 becomes the SQL
        // limit "3", while any value of 0 or below passes null. try-with-resources closes the
        // cursor even when a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id",
                limit > 0 ? String.valueOf(limit) : null)) {
            while (cursor.moveToNext()) {
                PromotedApp app = new PromotedApp();
                // getColumnIndexOrThrow fails at once if a column is missing, instead of reading
                // index -1.
                app.setAppId(cursor.getString(cursor.getColumnIndexOrThrow("app_id")));
                app.setInstalled(cursor.getInt(cursor.getColumnIndexOrThrow("installed")));
                app.setCandidateDate(cursor.getString(cursor.getColumnIndexOrThrow("candidate_date")));
                app.setPlayedSecs(cursor.getInt(cursor.getColumnIndexOrThrow("played_secs")));
                app.setCurrentLevel(cursor.getInt(cursor.getColumnIndexOrThrow("current_level")));
                app.setLastTimeBooked(cursor.getLong(cursor.getColumnIndexOrThrow("last_time_booked")));
                app.setMaxLevel(cursor.getInt(cursor.getColumnIndexOrThrow("max_level")));
                app.setMaxLevelTime(cursor.getInt(cursor.getColumnIndexOrThrow("max_level_time")));
                app.setCurrentLevelTime(cursor.getInt(cursor.getColumnIndexOrThrow("current_level_time")));
                apps.add(app);
            }
        }
        return apps;
    }
}
