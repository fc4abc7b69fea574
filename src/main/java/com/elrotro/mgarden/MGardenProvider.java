/*
 * Serves five SQLite tables in study.db through one DbHelper made in onCreate. Every table call
 * first maps the URI's first path segment through table(), so only names in TABLES reach SQL and
 * anything else throws IllegalArgumentException. Queries and updates take whatever selection the
 * caller gives. Inserts and updates pass their values through withSyncState, and deletes always
 * fail. openAssetFile is separate from the tables and hands out descriptors for packaged assets.
 */
package com.elrotro.mgarden;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The learner's study records, content://com.elrotro.song.huawei.provider/TABLE, and the app's assets at /assets/PATH.
 * A plain write to update_class or update_ch is the learner's own progress and waits to be synced (is_need_sync = 1);
 * the server's rows come through TABLE/init and are written as given.
 */
public class MGardenProvider extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("update_class", "update_ch", "rec_ch", "rec_class", "ch_coin");
    private SQLiteOpenHelper helper;

    static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // onCreate below runs only when study.db does not exist yet; an existing file keeps
            // the tables it already has.
            super(context, "study.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only the two update_ tables carry is_need_sync. It defaults to 0, so a row inserted
            // through TABLE/init without that column is stored as 0.
            db.execSQL("CREATE TABLE update_class (uid TEXT, u_cls_id TEXT, u_cls_is_comp INTEGER, u_cls_score_avg INTEGER, u_cls_total_times INTEGER, u_cls_total_time INTEGER, u_cls_coin_can_get INTEGER, u_cls_unlock_exp INTEGER, u_cls_max_exp INTEGER, u_cls_current_total_exp INTEGER, is_need_sync INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE update_ch (uid TEXT, u_cls_id TEXT, u_ch_id TEXT, u_ch_is_comp INTEGER, u_ch_score_highest INTEGER, u_ch_coin_can_get INTEGER, u_ch_total_times INTEGER, u_ch_total_time INTEGER, is_need_sync INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE rec_ch (uid TEXT, u_cls_id TEXT, u_ch_id TEXT, u_be_start_time INTEGER, u_be_end_time INTEGER, u_be_ch_is_exist INTEGER, u_ch_score INTEGER, u_ch_wrong_times INTEGER, u_ch_coin INTEGER)");
            db.execSQL("CREATE TABLE rec_class (uid TEXT, u_cls_id TEXT, u_be_start_time INTEGER, u_be_end_time INTEGER, u_cls_study_time INTEGER)");
            db.execSQL("CREATE TABLE ch_coin (uid TEXT, u_cls_id TEXT, u_ch_id TEXT, u_time INTEGER, u_ch_coin INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the database file opens on the first getReadableDatabase
        // or getWritableDatabase call.
        helper = new DbHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    private static ContentValues withSyncState(Uri uri, ContentValues values) {
        String table = table(uri);
        // Traced: update_ch gets is_need_sync = 1, while update_ch/init keeps its values as given.
        // update_ch/init/x is flagged because init is not the last segment, and rec_ch is never
        // touched. A caller's own is_need_sync is overwritten, on a copy, so the caller's
        // ContentValues stays unchanged.
        if ((table.equals("update_class") || table.equals("update_ch")) && !"init".equals(uri.getLastPathSegment())) {
            values = new ContentValues(values);
            values.put("is_need_sync", 1);
        }
        return values;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, withSyncState(uri, values));
        // SQLiteDatabase.insert returns -1 on failure. Otherwise the rowid is appended to the URI
        // as given, so update_ch/init yields update_ch/init/42.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), withSyncState(uri, values), selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Study records are not deleted");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Needs assets plus at least one more segment, such as /assets/video/a.mp4. /assets alone,
        // or any other first segment, is reported as not found.
        if (segments.size() < 2 || !"assets".equals(segments.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // Strips the /assets/ prefix, so /assets/video/a.mp4 opens video/a.mp4.
            // AssetManager.openFd fails for assets stored compressed, and that failure lands in
            // the catch.
            return getContext().getAssets().openFd(uri.getPath().substring("/assets/".length()));
        } catch (IOException e) {
            // Rewrapped because FileNotFoundException is the only checked exception openAssetFile
            // may throw.
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }
}
