/*
 * Serves FeedContract's channel and feed tables from a SQLite database, feed.db, which is created
 * on first use. Each public method maps the URI's first path segment to a table through table().
 * When the URI ends in an id, where() and whereArgs() add "_id = ?" and that id, so only that row
 * is touched. Changes that affect rows notify the URI's observers, and query registers its cursor
 * for those notices.
 */
package com.norridex.media.gus.azmi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/** The FeedContract tables over SQLite. */
public class FeedProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 is passed, so onUpgrade runs only if this number is raised, and it leaves the
        // tables unchanged.
        helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because link is UNIQUE, a second channel with the same link would fail here, so
                // insert looks the link up first.
                db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT,"
                        + " description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a URI names: its first path segment. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!table.equals("channel") && !table.equals("feed")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** The selection, narrowed to the row whose id the URI ends with. */
    private static String where(Uri uri, String selection) {
        // Fewer than two segments means no id, so the caller's selection passes through unchanged,
        // even when it is null.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The parentheses keep an OR inside the id test: "a=? OR b=?" becomes "(a=? OR b=?) AND
        // _id = ?".
        return selection == null || selection.equals("") ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // The id goes last to match the "_id = ?" that where() appends last. For example, ["x"]
        // with …/channel/3 gives ["x", "3"].
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        args = Arrays.copyOf(args, args.length + 1);
        args[args.length - 1] = Long.toString(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor is tied to the URI that notifyChange reports on, so its observers hear of
        // later changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Inserts a row; a channel whose link is already stored is not added again, its row is returned. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // -1 means no stored channel was found. insertOrThrow throws rather than return -1, so the
        // id is set once past it.
        long id = -1;
        if (table.equals("channel")) {
            Cursor cursor = db.query(table, new String[] {"_id"}, "link = ?", new String[] {values.getAsString("link")}, null, null, null);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        if (id == -1) {
            id = db.insertOrThrow(table, null, values);
            notifyChange(uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        // Observers are notified only when a row actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
