package testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * A music library in MediaStore's "media" authority for Robolectric: audio, albums, artists,
 * genres and playlists with their members, held in an in-memory SQLite database. Register it with
 * {@link #install()}, then add rows with {@link #song}, {@link #album}, {@link #genre} and
 * {@link #playlist}. Paths it does not know (e.g. a vendor playlist table) answer null, as a
 * resolver with no such table does.
 */
public class MediaStoreLibrary extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a new, empty library as the "media" provider of the current application. */
    public static MediaStoreLibrary install() {
        return Robolectric.setupContentProvider(MediaStoreLibrary.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, album_id INTEGER,"
                + " album TEXT, artist_id INTEGER, artist TEXT, duration INTEGER, track INTEGER,"
                + " is_music INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE genre_map (genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW album_info AS SELECT albums.*, (SELECT COUNT(*) FROM audio"
                + " WHERE audio.album_id = albums._id) AS numsongs FROM albums");
        db.execSQL("CREATE VIEW artist_info AS SELECT DISTINCT artist_id AS _id, artist FROM audio");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, genre_id"
                + " FROM audio JOIN genre_map ON audio._id = genre_map.audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT playlist_map._id, audio_id, playlist_id,"
                + " play_order, _data, title, album_id, album, artist_id, artist, duration, track,"
                + " is_music FROM playlist_map JOIN audio ON audio._id = playlist_map.audio_id");
        return true;
    }

    /** Adds an album; art is the path of its cover image file, or null. */
    public void album(long id, String name, String artist, String art) {
        db.execSQL("INSERT INTO albums VALUES (?, ?, ?, ?)", new Object[]{id, name, artist, art});
    }

    /** Adds a music track of the given album (which must exist) with its file path. */
    public void song(long id, String title, long albumId, long artistId, String artist,
                     long durationMs, int track, String path) {
        db.execSQL("INSERT INTO audio VALUES (?, ?, ?, ?, (SELECT album FROM albums WHERE _id = ?),"
                        + " ?, ?, ?, ?, 1)",
                new Object[]{id, path, title, albumId, albumId, artistId, artist, durationMs, track});
    }

    public void genre(long id, String name, long... songIds) {
        db.execSQL("INSERT INTO genres VALUES (?, ?)", new Object[]{id, name});
        for (long s : songIds) {
            db.execSQL("INSERT INTO genre_map VALUES (?, ?)", new Object[]{id, s});
        }
    }

    public void playlist(long id, String name, long... songIds) {
        db.execSQL("INSERT INTO playlists VALUES (?, ?)", new Object[]{id, name});
        for (int i = 0; i < songIds.length; i++) {
            db.execSQL("INSERT INTO playlist_map (playlist_id, audio_id, play_order) VALUES (?, ?, ?)",
                    new Object[]{id, songIds[i], i});
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // external/audio/<table>[/<id>/<members>]
        List<String> p = uri.getPathSegments();
        if (p.size() < 3 || !"audio".equals(p.get(1))) {
            return null;
        }
        String table;
        String filter = null;
        String key = p.get(2) + (p.size() == 5 ? "/" + p.get(4) : "");
        switch (key) {
            case "media": table = "audio"; break;
            case "albums": table = "album_info"; break;
            case "artists": table = "artist_info"; break;
            case "genres": table = "genres"; break;
            case "playlists": table = "playlists"; break;
            case "artists/albums":
                table = "album_info";
                filter = "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)";
                break;
            case "genres/members":
                table = "genre_members";
                filter = "genre_id = ?";
                break;
            case "playlists/members":
                table = "playlist_members";
                filter = "playlist_id = ?";
                break;
            default:
                return null;
        }
        if (filter != null) {
            // The id in the path is the filter's parameter, after the caller's own.
            selection = selection == null ? filter : "(" + selection + ") AND " + filter;
            String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
            }
            args[args.length - 1] = p.get(3);
            selectionArgs = args;
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
