/*
 * Serves a small remote-control protocol for local audio. A form-encoded request string is split
 * into a fixed slot array and dispatched by its cmd value. The answer is either raw JPEG artwork
 * bytes or an ArrayDataSetGenerator serialized with toUJBC. Browse commands page through
 * MediaStore albums, artists, genres, playlists and titles. Playback commands drive one
 * MediaPlayer whose lifecycle is mirrored in mpState, while the Logic instance is asked for song
 * lists, index, saved position and play mode. Both processCommand overloads are synchronized on
 * the singleton, and listen blocks in wait() until a play, skip, stop or track completion calls
 * notifyAll; initialize must run before any query.
 */
package com.dalvavan.musicplayer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.MediaColumns;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Registered by initialize as the player's completion and prepared listener, so track-end and
 * async-prepare events act on the same state the commands change. The MediaProvider overrides
 * expose title selection, a storage path and log forwarding, and the instance is also handed to
 * the Logic constructor.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaProvider {
    /**
     * Singleton instance
     */
    private static final MusicPlayer mp = new MusicPlayer();
    // Indexes into the parsed POST parameter array
    public static final int CMD = 0;
    public static final int CATEGORY = 1;
    public static final int COUNT = 2;
    public static final int OFFSET = 3;
    public static final int TITLE = 4;
    public static final int ARTIST = 5;
    public static final int ALBUM = 6;
    public static final int GENRE = 7;
    public static final int PLAYLIST = 8;
    public static final int POS = 9;
    public static final int REPEAT = 10;
    public static final int SHUFFLE = 11;
    public static final int LISTINDEX = 12;
    public static final int TITLEID = 13;
    public static final int WIDTH = 14;
    public static final int HEIGHT = 15;
    /**
     * Sizes the slot array built by getPostDataValue, so it must stay one above the highest index
     * listed here (HEIGHT = 15) or writing that slot would overflow.
     */
    private static final int POST_CMD_MAX = 16;
    /**
     * Values held in mpState; each mpControl method checks them before calling the player, because
     * MediaPlayer throws IllegalStateException for calls made in the wrong state.
     */
    public static final int MP_STATE_NULL = 0;
    public static final int MP_STATE_PLAY = 1;
    public static final int MP_STATE_PAUSE = 2;
    public static final int MP_STATE_STOP = 3;
    public static final int MP_STATE_COMPLETION = 4;
    public static final int MP_STATE_PREPARING = 5;
    public static final int MP_STATE_ERROR = 6;
    /**
     * Response codes travel as decimal strings in the PlayerControl.ResponseCode field that
     * makeResponse builds.
     */
    public static final String SUCCESS = "0";
    public static final String NOT_APPLICABLE = "1";
    public static final String NOT_SUPPORTED = "2";
    public static final String UNKNOWN_ERROR = "3";
    public static final String SYSTEM_ERROR = "4";
    public static final String INTERNAL_ERROR = "5";
    public static final String INVALID_ARGMENT = "6";
    public static final String IO_ERROR = "7";
    public static final String NOT_FOUND = "8";
    public static final String OUT_OF_INDEX = "9";
    private static final String LOGTAG = "UIEMP";
    /**
     * Playlist layout selectors: together they decide the playlist content URI and the column that
     * identifies a title (titleFieldName), and getTitlesInPlaylistURI builds member URIs from
     * them.
     */
    private static final int PLAYLIST_TYPE_ANDROID_STANDARD = 1;
    private static final int PLAYLIST_TYPE_GALAXY = 2;
    private static final String PLAYLIST_URI_GALAXY = "content://media/external/audio/music_playlists/";
    private static final String TITLE_FIELD_NAME_ANDROID_STANDARD = "_id";
    private static final String TITLE_FIELD_NAME_GALAXY = "_data_hashcode";
    /**
     * Playback second at or below which skiptoprev moves to the previous title instead of
     * restarting the current one.
     */
    private static final int SKIP_TO_PREV_THRESHOLD = 5;
    /**
     * Upper bound on artist rows returned by getArtistTopRating.
     */
    private static final int TOPRATE_ARTIST_MAX_NUM = 10;
    private static final boolean DEBUG_UJML = false;
    /**
     * The one player reused for every title; mpControl_play resets it before each new data source
     * rather than creating another.
     */
    private MediaPlayer mediaplayer = new MediaPlayer();
    private int mpState = MP_STATE_NULL;
    /**
     * Incremented and decremented around wait() in listen; sendNotify_forListen reads it to log a
     * warning when no listener is waiting.
     */
    private int numListening = 0;
    private boolean isPlaySync = false; //default
    /**
     * Seek target in milliseconds kept while the player cannot seek yet; onPrepared applies it
     * after start and sets it back to 0, and 0 means no pending seek.
     */
    private int asyncSeekTo = 0;
    private ContentResolver cr;
    /**
     * One-entry cache holding the last metadata map built from a found title, matched by its _id
     * value; getMetdataWithID hands back this same map for a repeat id.
     */
    private HashMap<String, String> _lastMetadata;
    /**
     * Device model strings that getPlaylistType compares with Build.MODEL, ignoring case.
     */
    private String[] galaxyModelNames = {"SC-02B", "SC-02C", "SC-03D", "SC-04D", "ISW11SC"};
    /**
     * Queried and updated for the song lists, song index, saved position and play mode used
     * throughout; it is constructed with this instance.
     */
    private Logic logic = new Logic(this);
    /**
     * These three fields start at the standard values; the constructor switches them to the
     * alternate layout and initialize may switch them back.
     */
    private int playlistType = PLAYLIST_TYPE_ANDROID_STANDARD;
    private String titleFieldName = TITLE_FIELD_NAME_ANDROID_STANDARD;
    private Uri playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    /**
     * Starts every instance in the alternate playlist layout, with its title column and base URI.
     * initialize later probes that URI and reverts all three fields to the standard layout if it
     * yields no rows, a null cursor or an IllegalStateException.
     */
    public MusicPlayer() {
        playlistType = PLAYLIST_TYPE_GALAXY;
        if (playlistType == PLAYLIST_TYPE_GALAXY) {
            titleFieldName = TITLE_FIELD_NAME_GALAXY;
            playlistURI = Uri.parse(PLAYLIST_URI_GALAXY);
        }
    }

    /**
     * Step +1 moves to the album after the current one in ascending album-name order, wrapping
     * from the last to the first.
     */
    private ArrayDataSetGenerator albumNext() {
        return skipAlbum(+1);
    }

    /**
     * Step -1 moves to the album before the current one, wrapping from the first to the last.
     */
    private ArrayDataSetGenerator albumPrev() {
        return skipAlbum(-1);
    }

    /**
     * Null in gives null out; an IOException from toUJBC is logged and also yields null, which
     * processCommand returns to its caller.
     */
    private byte[] arrayDataSetToBytes(ArrayDataSetGenerator ds) {
        byte[] ret = null;
        try {
            if (ds != null) ret = ds.toUJBC();
        } catch (IOException e) {
            Log.e(LOGTAG, "ERROR: arrayDataSetToBytes: signature = " + ds.getSignature() + " exception = " + e);
        }
        return ret;
    }

    /**
     * Builds one page of albums as rows of {id, album name, artist}. A positive artist_id or
     * genre_id filters the list; -1, the value of an unposted slot, turns that filter off. Row 0
     * holds total, offset and returned count, and makeResponseList turns the array into Album.*
     * fields.
     */
    private ArrayDataSetGenerator getAlbums(int count, int offset, long artist_id, long genre_id) {
        Log.d(LOGTAG, "start get Albums list");
        String[][] list;
        Cursor cur = null;
        try {
            // Create Cursor for album list
            if (artist_id > 0) {
                // With both filters, genre member rows are narrowed to the artist through a bound
                // argument, and their distinct album ids become an OR clause on the albums table.
                if (genre_id > 0) {
                    cur = cr.query(Genres.Members.getContentUri("external", genre_id), null,
                            "artist_id=?",
                            new String[]{Long.toString(artist_id)},
                            "ALBUM ASC");
                    // Get Album IDs
                    HashSet<String> hs_album_id = new HashSet<String>();
                    int i = 0;
                    Long info;
                    Log.v(LOGTAG, "++++ album id get ++++");
                    // A HashSet drops repeated album ids, since a genre holds one member row per
                    // track and several tracks can share an album.
                    while (cur.moveToNext()) {
                        int columnIndex = cur
                                .getColumnIndex(Genres.Members.ALBUM_ID);

                        info = cur.getLong(columnIndex);
                        hs_album_id.add(Long.toString(info));
                        Log.v(LOGTAG, "No." + i + " | id=" + info);
                        i++;
                    }
                    Log.v(LOGTAG, "+++++++++++++++++++++++");
                    // Cursor for album list
                    String[] album_id = hs_album_id.toArray(new String[]{});
                    String where;
                    // With no member rows, "_id=-1" matches no album, so the page reports a
                    // total of 0.
                    if (hs_album_id.size() <= 0) {
                        where = "_id=-1";
                    } else {
                        where = "";
                        // Example: ids {3, 7} give "_id=3 OR _id=7 OR ", and the substring call
                        // cuts the trailing four characters " OR ".
                        for (int pass = 0; pass < album_id.length; pass++) {
                            where = where + "_id=" + album_id[pass] + " OR ";
                        }
                        where = where.substring(0, where.length() - 4);
                    }
                    // The member cursor is closed before cur is reassigned to the album query, or
                    // it would be left open.
                    cur.close();
                    cur = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, null,
                            where, null, "ALBUM ASC");
                } else {
                    // The artist-only case uses the per-artist albums URI, so no id set has to be
                    // built.
                    cur = cr.query(Audio.Artists.Albums.getContentUri("external", artist_id),
                            null, null, null, "ALBUM ASC");
                }
            } else {
                // The genre-only case repeats the member scan without the artist condition.
                if (genre_id > 0) {
                    cur = cr.query(Genres.Members.getContentUri("external", genre_id), null,
                            null, null, "ALBUM ASC");
                    // Get Album IDs
                    HashSet<String> hs_album_id = new HashSet<String>();
                    int i = 0;
                    Long info;
                    Log.v(LOGTAG, "++++ album id get ++++");
                    while (cur.moveToNext()) {
                        int columnIndex = cur
                                .getColumnIndex(Genres.Members.ALBUM_ID);

                        info = cur.getLong(columnIndex);
                        hs_album_id.add(Long.toString(info));
                        Log.v(LOGTAG, "No." + i + " | id=" + info);
                        i++;
                    }
                    Log.v(LOGTAG, "+++++++++++++++++++++++");
                    // Cursor for album list
                    String[] album_id = hs_album_id.toArray(new String[]{});
                    String where;
                    if (hs_album_id.size() <= 0) {
                        where = "_id=-1";
                    } else {
                        where = "";
                        for (int pass = 0; pass < album_id.length; pass++) {
                            where = where + "_id=" + album_id[pass] + " OR ";
                        }
                        where = where.substring(0, where.length() - 4);
                    }
                    cur.close();
                    cur = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, null,
                            where, null, "ALBUM ASC");
                } else {
                    // No filter: the whole albums table, sorted by album name.
                    cur = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, null,
                            null, null, "ALBUM ASC");
                }
            }

            // max_num is the total before paging and goes into the header whichever page is
            // returned.
            int max_num = cur.getCount();

            // Row 0 is the header and rows 1..n carry data. Example: total 50, count 20, offset 40
            // gives 50 - 40 = 10 < 20, so 11 rows. An offset past the total makes the size
            // negative; the catch below then returns the -1 header.
            if (max_num < count && offset <= 0) {
                list = new String[max_num + 1][3];
            } else if (max_num - offset < count) {
                list = new String[max_num - offset + 1][3];
            } else {
                list = new String[count + 1][3];
            }

            // Make details
            cur.move(offset);
            int cnt = 0, index;
            String info;

            // A fresh cursor sits before the first row, so move(offset) leaves it just before row
            // offset and the first moveToNext lands on it; the loop stops after count rows or at
            // the end of the cursor.
            while (cur.moveToNext()) {
                int columnIndex = cur
                        .getColumnIndex(MediaStore.Audio.Albums.ALBUM);

                info = cur.getString(columnIndex);

                int columnIndex_ARTIST = cur.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                String artist_name = cur.getString(columnIndex_ARTIST);
                // Make Album List
                int columnIndex_id = cur.getColumnIndex(MediaColumns._ID);
                Long id = cur.getLong(columnIndex_id);

                index = cnt + 1;
                list[index][0] = Long.toString(id);
                list[index][1] = info;
                list[index][2] = artist_name;
                cnt++;
                Log.v(LOGTAG, "No." + cnt + " | id=" + id + " | " + info + " | artist=" + artist_name);

                if (cnt >= count)
                    break;
            }

            if (cur != null) {
                cur.close();
            }

            list[0] = new String[3];
            // Header: total rows in the unpaged result, the requested offset, and the number of
            // rows actually filled.
            list[0][0] = Integer.toString(max_num);
            list[0][1] = Integer.toString(offset);
            list[0][2] = Integer.toString(cnt);
            Log.d(LOGTAG, "Max=" + list[0][0] + " offset=" + list[0][1] +
                    " cnt=" + list[0][2]);
        } catch (Exception e) {
            // Any failure, such as a null cursor or the negative array size from a too-large
            // offset, yields only a header with total and count "-1" and the requested offset.
            list = new String[1][3];
            list[0][0] = "-1";
            list[0][1] = Integer.toString(offset);
            list[0][2] = "-1";
            if (cur != null) {
                cur.close();
            }
            Log.d(LOGTAG, "Error! Please check SD card mode.");
        }
        return makeResponseList(list, "Album", "ls_album");
    }

    /**
     * Ranks artists by how many is_music tracks each has, issuing one media query per artist, and
     * returns at most TOPRATE_ARTIST_MAX_NUM names. Rows named "<unknown>" are skipped, and the
     * rating cell of every row is "0".
     */
    private ArrayDataSetGenerator getArtistTopRating() {
        Log.d(LOGTAG, "start get Artist Top 10 list");
        String[][] list;
        try {
            ArrayList<HashMap<String, Object>> bufferList = new ArrayList<HashMap<String, Object>>();


            // get artist list
            Cursor cur = null;
            cur = cr.query(Audio.Artists.EXTERNAL_CONTENT_URI,
                    null, null, null,
                    "ARTIST ASC");
            if (cur != null) {
                // move(0) leaves the new cursor before the first row, so the loop starts from the
                // first artist.
                cur.move(0);
                while (cur.moveToNext()) {
                    int columnIndex_ARTIST = cur.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                    String artist_name = cur.getString(columnIndex_ARTIST);

                    if (!artist_name.equals("<unknown>")) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        int columnIndex_id = cur.getColumnIndex(MediaColumns._ID);
                        long Id = cur.getLong(columnIndex_id);


                        data.put("id", Id);
                        data.put("name", artist_name);

                        bufferList.add(data);
                    }
                }
                cur.close();
            }

            // Count the music titles of each artist
            ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < bufferList.size(); ++i) {
                HashMap<String, Object> data = bufferList.get(i);

                Cursor cur_music = null;
                // The track count is getCount of a full-row media query; the artist id is
                // concatenated from the long stored in the map.
                cur_music = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1 AND artist_id = " + data.get("id"), null, null);
                if (cur_music != null) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("artist", data.get("name"));
                    result.put("count", cur_music.getCount());

                    resultList.add(result);

                    cur_music.close();
                }
            }


            // Sort by title count, descending
            Collections.sort(resultList, new Comparator<Map<String, Object>>() {
                // Descending by count, arg1 minus arg0, so an artist with 12 tracks precedes one
                // with 5; Collections.sort is stable, so equal counts keep the alphabetical order
                // of the artist query.
                @Override
                public int compare(Map<String, Object> arg0, Map<String, Object> arg1) {
                    return ((Integer) arg1.get("count") - (Integer) arg0.get("count"));
                }
            });

            // Example: 4 qualifying artists give max_num 4 and five rows; 25 give max_num 10 and
            // eleven rows.
            int max_num = Math.min(resultList.size(), TOPRATE_ARTIST_MAX_NUM);
            if (max_num < TOPRATE_ARTIST_MAX_NUM) {
                list = new String[max_num + 1][2];
            } else {
                list = new String[TOPRATE_ARTIST_MAX_NUM + 1][2];
            }

            Log.v(LOGTAG, "----- artist top 10 -----");
            for (int i = 0; i < max_num; ++i) {
                HashMap<String, Object> result = resultList.get(i);

                list[i + 1][0] = result.get("artist").toString();
                list[i + 1][1] = Integer.toString(0); // no rating support

                Log.v(LOGTAG, result.get("artist") + " | " + result.get("count"));
            }
            Log.v(LOGTAG, "-------------------------");

            // The header here has a single cell, the count, and makeResponseListOfArtistTopRate
            // reads only list[0][0] from it.
            list[0] = new String[1];
            list[0][0] = Integer.toString(max_num);

            Log.d(LOGTAG, "count=" + list[0][0]);
        } catch (Exception e) {
            // Error
            list = new String[1][1];
            // "-1" in AllNumbers marks failure, and no Artist rows follow it.
            list[0][0] = "-1";
            Log.d(LOGTAG, "Error! Please check SD card mode.");
        }
        return makeResponseListOfArtistTopRate(list);
    }

    //Artist List Make
    private ArrayDataSetGenerator getArtists(int count, int offset, long genre_id) {
        // Pages artists as {id, name} rows, optionally restricted to artists with tracks in
        // genre_id, and uses the same header layout and error header as getAlbums.
        Log.d(LOGTAG, "start get Artists list");
        String[][] list;
        try {
            // Create Cursor for artist list
            Cursor cur = null;
            if (genre_id > 0) {
                // Genre member rows are scanned for distinct artist ids that become an OR clause
                // on the artists table, just as album ids are in getAlbums.
                cur = cr.query(Genres.Members.getContentUri("external", genre_id), null, null, null, "ARTIST ASC");
                // Get Artist IDs
                HashSet<String> hs_artist_id = new HashSet<String>();
                int i = 0;
                Long info;
                Log.v(LOGTAG, "++++ artist id get ++++");
                while (cur.moveToNext()) {
                    int columnIndex = cur.getColumnIndex(Genres.Members.ARTIST_ID);
                    info = cur.getLong(columnIndex);
                    hs_artist_id.add(Long.toString(info));
                    Log.v(LOGTAG, "No." + i + " | id=" + info);
                    i++;
                }
                Log.v(LOGTAG, "+++++++++++++++++++++++");
                // Cursor for artist list
                String[] artist_id = hs_artist_id.toArray(new String[]{});
                String where;
                // An empty genre gives "_id=-1", which matches no artist, so the page reports a
                // total of 0.
                if (hs_artist_id.size() <= 0) {
                    where = "_id=-1";
                } else {
                    where = "";
                    for (int pass = 0; pass < artist_id.length; pass++) {
                        where = where + "_id=" + artist_id[pass] + " OR ";
                    }
                    where = where.substring(0, where.length() - 4);
                }
                cur.close();
                cur = cr.query(Audio.Artists.EXTERNAL_CONTENT_URI,
                        null, where, null,
                        "ARTIST ASC");

            } else {
                cur = cr.query(Audio.Artists.EXTERNAL_CONTENT_URI,
                        null, null, null, "ARTIST ASC");
            }

            int max_num = cur.getCount();

            // Same sizing as getAlbums with two columns: total 8, count 20, offset 0 gives 9 rows.
            if (max_num < count && offset <= 0) {
                list = new String[max_num + 1][2];
            } else if (max_num - offset < count) {
                list = new String[max_num - offset + 1][2];
            } else {
                list = new String[count + 1][2];
            }
            // Make details
            cur.move(offset);
            int cnt = 0, index;
            String info;
            Long id;
            while (cur.moveToNext()) {
                int columnIndex = cur.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                info = cur.getString(columnIndex);
                // Make Artist List
                int columnIndex_id = cur.getColumnIndex(MediaColumns._ID);
                id = cur.getLong(columnIndex_id);
                index = cnt + 1;
                list[index][0] = Long.toString(id);
                list[index][1] = info;
                cnt++;
                Log.v(LOGTAG, "No." + (cnt - 1) + " | id=" + id + " | " + info);

                if (cnt >= count) {
                    break;
                }
            }
            if (cur != null) {
                cur.close();
            }

            // Row 0 is replaced with three cells because data rows here have only two, while the
            // header carries total, offset and count.
            list[0] = new String[3];
            list[0][0] = Integer.toString(max_num);
            list[0][1] = Integer.toString(offset);
            list[0][2] = Integer.toString(cnt);
            Log.d(LOGTAG, "Max=" + list[0][0] + " offset=" + list[0][1] +
                    " cnt=" + list[0][2]);
        } catch (Exception e) {
            // Error
            list = new String[1][3];
            list[0][0] = "-1";
            list[0][1] = Integer.toString(offset);
            list[0][2] = "-1";
            Log.d(LOGTAG, "Error! Please check SD card mode.");
        }
        return makeResponseList(list, "Artist", "ls_artist");
    }

    /**
     * Get artwork data from given album id
     */
    private byte[] getArtwork(long albumId, int newWidth, int newHeight) {
        // Returns a JPEG scaled exactly to newWidth by newHeight, regardless of aspect ratio, read
        // from the album's ALBUM_ART file. An empty array means a non-positive album id, no art
        // path, or any failure while reading or decoding.
        byte[] ret = new byte[0];
        String strRetFromProvider = null;
        if (albumId > 0) {
            try {
                String where = MediaStore.Audio.Albums._ID + "=" + albumId;
                Cursor cur = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
                        where, null, null);
                // If several rows match, the last ALBUM_ART value is kept; a null path skips
                // decoding and leaves the empty array.
                while (cur.moveToNext()) {
                    strRetFromProvider = cur.getString(cur
                            .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
                    Log.d(LOGTAG, "getArtwork: URI=" + strRetFromProvider);
                }
                if (null != cur) {
                    cur.close();
                    cur = null;
                }
                if (null != strRetFromProvider) {
                    // ret is cleared before decoding; each catch below reassigns it, and any other
                    // exception, such as a null bitmap, reaches the outer catch that sets an empty
                    // array.
                    ret = null;
                    try {
                        FileInputStream is = new FileInputStream(strRetFromProvider);
                        Bitmap bmAlbumPicture = BitmapFactory.decodeStream(is);
                        is.close();
                        // create matrix for resize
                        Matrix matrix = new Matrix();
                        // Example: a 300x300 image asked at 100x50 gives scales about 0.333 and
                        // 0.167, so the result is about 100x50 and stretched.
                        float scaleWidth = ((float) newWidth) / bmAlbumPicture.getWidth();
                        float scaleHeight = ((float) newHeight) / bmAlbumPicture.getHeight();
                        matrix.postScale(scaleWidth, scaleHeight);
                        // create resize bitmap
                        Bitmap bmReAlbumPicture = Bitmap.createBitmap(bmAlbumPicture, 0, 0,
                                bmAlbumPicture.getWidth(), bmAlbumPicture.getHeight(),
                                matrix, true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG setting, trading size for fidelity.
                        bmReAlbumPicture.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        ret = baos.toByteArray();
                    } catch (FileNotFoundException e) {
                        ret = new byte[0];
                    } catch (IOException e) {
                        ret = new byte[0];
                    }
                }
            } catch (Exception e) {
                ret = new byte[0];
                Log.e(LOGTAG, "ERROR: getArtwork: exception = " + e);
            }
        }
        if (ret.length == 0) {
            Log.d(LOGTAG, "getArtwork: getArtwork ret={}");
        }
        Log.i(LOGTAG, "getArtwork: return binary, length = " + ret.length);
        return ret;
    }

    //Genre List Make
    private ArrayDataSetGenerator getGenres(int count, int offset) {
        // Pages genres as {id, name} rows sorted by NAME, without filters; header and error shapes
        // match the other list builders.
        Log.d(LOGTAG, "start get Genres list");
        String[][] list;
        try {
            // Create Cursor for genre list
            Cursor cur = null;
            cur = cr.query(Genres.EXTERNAL_CONTENT_URI,
                    null,
                    null, null,
                    "NAME ASC");

            int max_num = cur.getCount();

            if (max_num < count && offset <= 0) {
                list = new String[max_num + 1][2];
            } else if (max_num - offset < count) {
                list = new String[max_num - offset + 1][2];
            } else {
                list = new String[count + 1][2];
            }
            // Make details
            cur.move(offset);

            int cnt = 0, index;
            String name;
            Long id;
            while (cur.moveToNext()) {
                int columnIndex = cur.getColumnIndex(MediaStore.Audio.Genres.NAME);
                name = cur.getString(columnIndex);
                // Make Genre List
                int columnIndex_id = cur.getColumnIndex(MediaStore.Audio.Genres._ID);
                id = cur.getLong(columnIndex_id);
                index = cnt + 1;
                list[index][0] = Long.toString(id);
                list[index][1] = name;
                cnt++;
                Log.v(LOGTAG, "No." + (cnt - 1) + " | id=" + id + " | " + name);

                if (cnt >= count) {
                    break;
                }
            }
            if (cur != null) {
                cur.close();
            }

            list[0] = new String[3];
            list[0][0] = Integer.toString(max_num);
            list[0][1] = Integer.toString(offset);
            list[0][2] = Integer.toString(cnt);
            Log.d(LOGTAG, "Max=" + list[0][0] + " offset=" + list[0][1] +
                    " cnt=" + list[0][2]);
        } catch (Exception e) {
            // Error
            list = new String[1][3];
            list[0][0] = "-1";
            list[0][1] = Integer.toString(offset);
            list[0][2] = "-1";
            Log.d(LOGTAG, "Error! Please check SD card mode.");
        }
        return makeResponseList(list, "Genre", "ls_genre");
    }

    /**
     * Get singleton instance
     *
     * @return Instance of this class
     */
    public static MusicPlayer getInstance() {
        Log.d(LOGTAG, "called getInstance() musicplayer lib");
        // Returns the shared instance without setting a resolver; until the other overload or
        // initialize has run, each list builder fails into its error header.
        return mp;
    }

    /**
     * Get singleton instance and set ContentResolver
     *
     * @return Instance of this class
     */
    public static MusicPlayer getInstance(ContentResolver cr) {
        Log.d(LOGTAG, "called getInstance() and set ContentResolver");
        // Each call re-runs initialize, probing the playlist layout again and re-registering the
        // listeners on the same player.
        mp.initialize(cr);
        return mp;
    }

    /**
     * Any value other than "current" or "next", including the "-1" of an unposted slot, selects
     * the previous title.
     */
    private ArrayDataSetGenerator getMetadata(String relative) {
        int songIndex = 0;
        String signature = null;

        if (relative.equals("current")) {
            signature = "metadata_current";
            songIndex = logic.getSongIndex();
        } else if (relative.equals("next")) {
            signature = "metadata_next";
            songIndex = logic.getNextSongIndex();
        } else {
            signature = "metadata_prev";
            songIndex = logic.getPreviousSongIndex();
        }

        return makeResponseMetadata(signature, songIndex);
    }

    //Playlist List Make
    private ArrayDataSetGenerator getPlaylist(int count, int offset) {
        // Pages playlists from playlistURI, whichever layout initialize settled on, as {id, name}
        // rows.
        Log.d(LOGTAG, "start get Playlist list");
        String[][] list;
        try {
            // Create Cursor for playlist list
            Cursor cur = null;
            cur = cr.query(playlistURI,
                    null,
                    null, null,
                    "NAME ASC");

            int max_num = cur.getCount();

            if (max_num < count && offset <= 0) {
                list = new String[max_num + 1][2];
            } else if (max_num - offset < count) {
                list = new String[max_num - offset + 1][2];
            } else {
                list = new String[count + 1][2];
            }
            // Make details
            cur.move(offset);

            int cnt = 0, index;
            String name;
            Long id;
            while (cur.moveToNext()) {
                int columnIndex = cur.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                name = cur.getString(columnIndex);
                // Make Playlist List
                int columnIndex_id = cur.getColumnIndex(MediaStore.Audio.Playlists._ID);
                id = cur.getLong(columnIndex_id);
                index = cnt + 1;
                list[index][0] = Long.toString(id);
                list[index][1] = name;
                cnt++;
                Log.v(LOGTAG, "No." + (cnt - 1) + " | id=" + id + " | " + name);

                if (cnt >= count) {
                    break;
                }
            }
            if (cur != null) {
                cur.close();
            }

            list[0] = new String[3];
            list[0][0] = Integer.toString(max_num);
            list[0][1] = Integer.toString(offset);
            list[0][2] = Integer.toString(cnt);
            Log.d(LOGTAG, "Max=" + list[0][0] + " offset=" + list[0][1] +
                    " cnt=" + list[0][2]);
        } catch (Exception e) {
            // Error
            list = new String[1][3];
            list[0][0] = "-1";
            list[0][1] = Integer.toString(offset);
            list[0][2] = "-1";
            Log.d(LOGTAG, "Error! Please check SD card mode.");
        }
        return makeResponseList(list, "Playlist", "ls_playlist");

    }

    /**
     * Returns the alternate type when Build.MODEL equals any listed model name, ignoring case, and
     * the standard type otherwise.
     */
    private int getPlaylistType() {
        for (String s : galaxyModelNames) {
            if (Build.MODEL.compareToIgnoreCase(s) == 0) {
                return PLAYLIST_TYPE_GALAXY;
            }
        }

        return PLAYLIST_TYPE_ANDROID_STANDARD;
    }

    /**
     * Finds the zero-based track position of a title in its album: it looks up the album id, then
     * walks that album's music rows in TRACK order until the title's id matches. Example: tracks
     * 1, 2, 3 with the title on track 3 give 2. If no row matches, the result equals the number of
     * rows walked; on an exception it is -1.
     */
    private int getTitleIndexOfAlbum(long titleId) {
        int index = 0;
        try {
            String where =
                    new StringBuilder(titleFieldName).append("=")
                            .append(Long.toString(titleId)).toString();
            Cursor cur =
                    cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, null);

            long albumId = 0;
            // With more than one matching row, the album id of the last one is kept.
            while (cur.moveToNext()) {
                albumId = cur.getLong(cur.getColumnIndex(Audio.AudioColumns.ALBUM_ID));
            }

            where =
                    new StringBuilder("is_music>0").append(" AND ")
                            .append(Audio.Media.ALBUM_ID).append("=").append(Long.toString(albumId))
                            .toString();
            cur.close();
            cur = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, where, null,
                    "TRACK ASC");

            while (cur.moveToNext()) {
                // The id is read from titleFieldName, the same column kind the caller's titleId
                // comes from, so the comparison lines up.
                long rowTitleId = cur.getLong(cur.getColumnIndex(titleFieldName));

                if (rowTitleId == titleId) {
                    break;
                }
                index++;
            }
            if (null != cur) {
                cur.close();
                cur = null;
            }
        } catch (Exception e) {
            index = -1;
            Log.d(LOGTAG, "ERROR: getTitleIndexOfAlbum exception = " + e);
        }
        return index;
    }

    /**
     * The standard layout uses the platform's playlist members URI; the alternate one appends the
     * id and "/members" to its base, so id 12 ends in "12/members". Any other type returns null.
     */
    private Uri getTitlesInPlaylistURI(int playlistType, long playlistID) {
        Uri uri = null;
        if (playlistType == PLAYLIST_TYPE_ANDROID_STANDARD) {
            // standard case
            uri = Audio.Playlists.Members.getContentUri("external", playlistID);
        } else if (playlistType == PLAYLIST_TYPE_GALAXY) {
            StringBuilder b = new StringBuilder();
            b.append(
                    PLAYLIST_URI_GALAXY)
                    .append(playlistID)
                    .append("/members");

            uri = Uri.parse(b.toString());
        }
        return uri;
    }

    /**
     * Copies the id column of every row into an array sized by getCount, then closes the cursor,
     * so callers must not use it afterwards. moveToPosition(-1) rewinds first because getTitles
     * passes a cursor its paging loop has already advanced.
     */
    private Long[] getTitlesWithCursor(Cursor cursor, String id) {
        Long[] array = new Long[cursor.getCount()];
        int index = 0;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Long info = cursor.getLong(cursor.getColumnIndex(id));
            array[index] = info;
            index++;
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d(LOGTAG, "PlaySongsList make finish.");
        return array;
    }

    /**
     * Blocks until sendNotify_forListen calls notifyAll, then answers with metadata for whatever
     * title is current at that moment. It runs inside the synchronized processCommand and so
     * already holds this monitor; wait() releases it, letting other commands run meanwhile.
     * Interruption answers INTERNAL_ERROR.
     */
    private ArrayDataSetGenerator listen() {
        numListening++;
        Log.d(LOGTAG, new StringBuilder("listen beggining: ")
                .append("numListened = ").append(numListening).toString());
        ArrayDataSetGenerator ret = null;
        try {
            wait();
        } catch (InterruptedException e) {
            numListening--;
            Log.e(LOGTAG, "ERROR: listen failed. exception = " + e);
            ret = makeResponse(INTERNAL_ERROR, "listen");
            return ret;
        }
        numListening--;
        Log.i(LOGTAG, "listen: numListened = " + numListening + ", songIndex = " + logic.getSongIndex());

        ret = makeResponseMetadata("listen", logic.getSongIndex());
        return ret;
    }

    /**
     * Not only cmd=ls, but also various commands share the same response data
     * structure. So make "control" like method.
     */
    private ArrayDataSetGenerator makeResponse(String code, String signature) {
        ArrayDataSetGenerator ret = new ArrayDataSetGenerator(signature);
        // Control replies carry only this one field, so callers vary just the code and the
        // signature.
        ret.add("PlayerControl.ResponseCode", new String[]{code});
        Log.i(LOGTAG, "makeResponse: response = " + code + ", signature = " + signature);
        return ret;
    }

    /**
     * Row i of the list becomes fields top.(i-1).*, so numbering starts at 0 while data rows start
     * at 1. Album and Title rows also add ArtistName, and Title rows add Duration, so their rows
     * need at least 3 and 4 cells. An error list yields just the three header fields.
     */
    private ArrayDataSetGenerator makeResponseList(String[][] list, String top, String signature) {
        ArrayDataSetGenerator ret = new ArrayDataSetGenerator(signature);
        ret.add(top + ".AllNumbers", new String[]{list[0][0]});
        ret.add(top + ".Offset", new String[]{list[0][1]});
        ret.add(top + ".Number", new String[]{list[0][2]});
        for (int i = 1; i < list.length; i++) {
            ret.add(top + "." + (i - 1) + ".ID", new String[]{list[i][0]});
            ret.add(top + "." + (i - 1) + ".Name", new String[]{list[i][1]});
            if (top == "Album" || top == "Title") {
                ret.add(top + "." + (i - 1) + ".ArtistName", new String[]{list[i][2]});
            }
            if (top == "Title") {
                ret.add(top + "." + (i - 1) + ".Duration", new String[]{list[i][3]});
            }

        }
        return ret;
    }

    /**
     * Only AllNumbers heads this reply; for the error list it is "-1" and no Artist fields follow.
     */
    private ArrayDataSetGenerator makeResponseListOfArtistTopRate(String[][] list) {
        ArrayDataSetGenerator ret = new ArrayDataSetGenerator("ls_artisttoprating");
        ret.add("Artist.AllNumbers", new String[]{list[0][0]});
        for (int i = 1; i < list.length; i++) {
            ret.add("Artist." + (i-1) + ".Name", new String[]{list[i][0]});
            ret.add("Artist." + (i-1) + ".Rating", new String[]{list[i][1]});
        }
        return ret;
    }

    /**
     * Fields describe the title at play position index; the playback time is live only for the
     * current one. Times are in seconds. When stopped, idle or in error, the saved position is
     * reported, since the player holds none.
     */
    private ArrayDataSetGenerator makeResponseMetadata(String signature, int index) {
        String currentPlaybackTime;
        String shuffle = logic.shuffleString();
        String repeat = logic.repeatString();
        ArrayDataSetGenerator ret;

        HashMap<String, String> metadata = getMetdataWithID(index == logic.getSongIndex()
                ? logic.getCurrentTitleId() : logic.getTitleIdAt(index));
        if (index == logic.getSongIndex()) {
            if (mpState == MP_STATE_NULL ||
                    mpState == MP_STATE_STOP ||
                    mpState == MP_STATE_ERROR) {
                // Use DB information when not playing
                currentPlaybackTime = Integer.toString(logic.getCurrentPosition());
            } else {
                // MediaPlayer reports milliseconds, and integer division truncates, so 65999 ms is
                // sent as 65.
                currentPlaybackTime = Integer.toString(
                        mediaplayer.getCurrentPosition() / 1000);
            }
        } else {
            currentPlaybackTime = "0";
        }

        Log.v(LOGTAG, "idx." + index);
        Log.v(LOGTAG, "TL_ID:" + metadata.get("_id"));
        Log.v(LOGTAG, "TITLE:" + metadata.get("title"));
        Log.v(LOGTAG, "AL_ID:" + metadata.get("album_id"));
        Log.v(LOGTAG, "ALBUM:" + metadata.get("album"));
        Log.v(LOGTAG, "AT_ID:" + metadata.get("artist_id"));
        Log.v(LOGTAG, "ARTIS:" + metadata.get("artist"));
        Log.v(LOGTAG, "DRATN:" + metadata.get("duration"));
        Log.v(LOGTAG, "C_DRT:" + currentPlaybackTime);
        Log.v(LOGTAG, "ALIDX:" + metadata.get("titleIndexOfAlbum"));
        Log.v(LOGTAG, "SHFFL:" + shuffle);
        Log.v(LOGTAG, "REPET:" + repeat);
        Log.v(LOGTAG, "--------------------------------");

        // Every key read below has a "0" placeholder from getMetdataWithID, so a missing title
        // yields "0" values rather than absent ones.
        ret = new ArrayDataSetGenerator(signature);
        ret.add("SongMetadata.TitleID", new String[]{metadata.get("_id")});
        ret.add("SongMetadata.TitleName", new String[]{metadata.get("title")});
        ret.add("SongMetadata.AlbumID", new String[]{metadata.get("album_id")});
        ret.add("SongMetadata.AlbumName", new String[]{metadata.get("album")});
        ret.add("SongMetadata.ArtistID", new String[]{metadata.get("artist_id")});
        ret.add("SongMetadata.ArtistName", new String[]{metadata.get("artist")});
        ret.add("SongMetadata.Duration", new String[]{metadata.get("duration")});
        ret.add("SongMetadata.CurrentPlaybackTime",
                new String[]{currentPlaybackTime});
        ret.add("SongMetadata.TitleIndexOfAlbum",
                new String[]{metadata.get("titleIndexOfAlbum")});
        ret.add("SongMetadata.Shuffle", new String[]{shuffle});
        ret.add("SongMetadata.Repeat", new String[]{repeat});

        Log.i(LOGTAG, "makeResponseMetadata: signature = " + signature + ", titleId = " +
                metadata.get("_id") + ", title = " + metadata.get("title"));

        return ret;
    }

    /**
     * Stops first so the player is idle, then plays the index Logic names as next;
     * playWithListIndex answers OUT_OF_INDEX when that index lies past the list.
     */
    private String mpControl_next() {
        String ret;

        mpControl_stop();

        int index = logic.getNextSongIndex();
        ret = playWithListIndex(index);

        Log.d(LOGTAG, "mpControl_next: ret=" + ret);
        return ret;
    }

    /**
     * Pausing a player that is already paused is allowed and saves the position again. The
     * position goes to Logic in whole seconds before logic.save runs. In any other state nothing
     * is touched and SUCCESS is returned.
     */
    private String mpControl_pause() {
        String ret = SUCCESS;

        try {
            if (mpState == MP_STATE_PLAY || mpState == MP_STATE_PAUSE) {
                mediaplayer.pause();
                int pausedPos = mediaplayer.getCurrentPosition() / 1000;
                logic.setCurrentPosition(pausedPos);
                logic.save();
                Log.d(LOGTAG, "Save paused position: " + pausedPos);
                mpState = MP_STATE_PAUSE;
            }
        } catch (IllegalStateException e) {
            mpState = MP_STATE_ERROR;
            Log.e(LOGTAG, "mpControl_stop: Illegal state: " + e);
            ret = INTERNAL_ERROR;
        }

        Log.d(LOGTAG, "mpControl_pause: ret=" + ret);
        return ret;
    }

    /**
     * The file path comes from getMetdataWithID, whose "0" placeholder means the title was not
     * found. Sync mode prepares and starts on this thread; async mode returns at once in PREPARING
     * and onPrepared finishes the start. logic.save runs only after the player accepted the
     * source.
     */
    private String mpControl_play(long titleId) {
        String uri = getMetdataWithID(titleId).
                get(MediaColumns.DATA);
        String ret;
        if ("0".equals(uri)) {
            ret = NOT_FOUND;
        } else {
            try {
                // reset returns the player to idle from any state, which setDataSource requires.
                mediaplayer.reset();
                mediaplayer.setDataSource(uri);
                if (isPlaySync) {
                    ////sync play
                    mediaplayer.prepare();
                    mediaplayer.start();
                    //set MP_STATE_PLAY after start()
                    mpState = MP_STATE_PLAY;
                } else {
                    // Async play
                    mediaplayer.prepareAsync();
                    // use callback later to set MP_STATE_PLAY via
                    // OnPreparedListener
                    mpState = MP_STATE_PREPARING;
                }

                logic.save();
                Log.d(LOGTAG, "mpControl_play: titleId=" + titleId + ", url=" + uri);
                ret = SUCCESS;
            } catch (IllegalStateException e) {
                Log.e(LOGTAG, "ERROR: Illegal state to start playing.");
                mpState = MP_STATE_ERROR;
                ret = INTERNAL_ERROR;
            } catch (IOException e) {
                Log.e(LOGTAG, "ERROR: Fail to prepare the source.");
                mpState = MP_STATE_ERROR;
                ret = IO_ERROR;
            }
        }
        return ret;
    }

    /**
     * Same stop-then-play sequence as mpControl_next, with the index Logic names as previous.
     */
    private String mpControl_prev() {
        String ret;

        mpControl_stop();

        int index = logic.getPreviousSongIndex();
        ret = playWithListIndex(index);
        Log.d(LOGTAG, "mpControl_prev: ret=" + ret);
        return ret;
    }

    /**
     * Converts seconds to milliseconds. In PLAY, PAUSE or COMPLETION the seek happens now and any
     * pending one is cleared; otherwise the target waits in asyncSeekTo for onPrepared. A target
     * of 0 in that case stores 0, which is the same as no pending seek.
     */
    private String mpControl_seek(int sec) {
        String ret = SUCCESS;
        int msec = sec * 1000; // sec to miliseconds

        try {
            if (mpState == MP_STATE_PLAY ||
                    mpState == MP_STATE_PAUSE ||
                    mpState == MP_STATE_COMPLETION) {
                mediaplayer.seekTo(msec);
                asyncSeekTo = 0;
            } else {
                // not seekable now; applied once the player is prepared
                asyncSeekTo = msec;
                Log.d(LOGTAG, "Invalid state for seek. Set asyncSeekTo.");
            }
            Log.d(LOGTAG, "mpControl_seek " + Integer.toString(msec) + " msec seek.");
        } catch (IllegalStateException e) {
            mpState = MP_STATE_ERROR;
            ret = INTERNAL_ERROR;
        }

        Log.d(LOGTAG, "mpControl_seek: ret=" + ret);
        return ret;
    }

    /**
     * Leaves the player idle and mpState NULL from a playing, paused, stopped, completed or
     * preparing state; in NULL or ERROR the player is not touched.
     */
    private String mpControl_stop() {
        String ret = SUCCESS;

        try {
            // PREPARING is only reset, which abandons the pending preparation. Afterwards the
            // player is idle and the state is NULL.
            if (mpState == MP_STATE_PLAY ||
                    mpState == MP_STATE_STOP ||
                    mpState == MP_STATE_PAUSE ||
                    mpState == MP_STATE_COMPLETION) {
                mediaplayer.stop();
                mediaplayer.reset();
                mpState = MP_STATE_NULL;
            } else if (mpState == MP_STATE_PREPARING) {
                mediaplayer.reset();
                mpState = MP_STATE_NULL;
            }
        } catch (IllegalStateException e) {
            mpState = MP_STATE_ERROR;
            Log.e(LOGTAG, "mpControl_stop: Illegal state: " + e);
            ret = INTERNAL_ERROR;
        }

        Log.d(LOGTAG, "mpControl_stop: ret=" + ret);
        return ret;
    }

    /**
     * Reports the position in whole seconds after pausing; on failure the code becomes
     * INTERNAL_ERROR and the time stays "0".
     */
    private ArrayDataSetGenerator pause() {
        String currentPlaybackTime = "0";
        String ret = mpControl_pause();
        if (ret != SUCCESS) {
            ret = INTERNAL_ERROR;
        } else {
            if (mpState != MP_STATE_ERROR) {
                currentPlaybackTime = Integer.toString(
                        mediaplayer.getCurrentPosition() / 1000);
            }
        }
        ArrayDataSetGenerator response = new ArrayDataSetGenerator("pause");
        response.add("PlayerControl.ResponseCode", new String[]{ret});
        response.add("SongMetadata.CurrentPlaybackTime", new String[]{currentPlaybackTime});
        Log.d(LOGTAG, "pause return: response = " + ret + " position = " + currentPlaybackTime);
        return response;
    }

    /**
     * titleId -1, the default when no id is posted, means resume. Only a play by id wakes
     * listeners.
     */
    private ArrayDataSetGenerator play(long titleId) {
        String response;
        if (titleId == -1) {
            response = playResume();
        } else {
            response = playWithTitleId(titleId);
            // wake up listen
            sendNotify_forListen();
        }

        return makeResponse(response, "play");
    }

    /**
     * From PAUSE, PLAY or COMPLETION the player is simply started. Otherwise the current list
     * index is played afresh and the saved position sought; the play result is dropped and the
     * seek result returned. In async mode that seek waits in asyncSeekTo until onPrepared.
     */
    private String playResume() {
        String ret = SUCCESS;
        if (mpState == MP_STATE_PAUSE ||
                mpState == MP_STATE_PLAY ||
                mpState == MP_STATE_COMPLETION) {
            try {
                mediaplayer.start();
                mpState = MP_STATE_PLAY;
                Log.d(LOGTAG, "Music play (pause->play)");
            } catch (IllegalStateException e) {
                mpState = MP_STATE_ERROR;
                ret = INTERNAL_ERROR;
            }
        } else {
            Log.d(LOGTAG, "playResume when non paused state.");
            playWithListIndex(logic.getSongIndex());
            ret = mpControl_seek(logic.getCurrentPosition());
        }
        Log.d(LOGTAG, "playResume ret=" + ret);
        return ret;
    }

    /**
     * When existsPreSongs reports a pre-selected list, such as the one an offset-0 title listing
     * stores, it is activated around titleId; otherwise only the current title id is set. Either
     * way playback starts by id, not by list index.
     */
    private String playWithTitleId(long titleId) {
        if (logic.existsPreSongs()) {
            Log.d(LOGTAG, "Songs list update");
            // if Now Showed List change
            logic.activateSongList(titleId);
        } else {
            logic.setCurrentTitleId(titleId);
        }
        return mpControl_play(titleId);
    }

    /**
     * Passes the raw repeat and shuffle strings to Logic, "-1" when not posted, and answers
     * SUCCESS in every case.
     */
    private ArrayDataSetGenerator playbackMode(String repeat, String shuffle) {
        String ret = SUCCESS;
        logic.setPlayMode(repeat, shuffle);

        return makeResponse(ret, "playbackmode");
    }

    /**
     * Builds the cursor behind getTitles and selectTitles. Positive ids choose the filter, tried
     * from the most specific combination down: album+artist+genre, album+artist, album+genre,
     * artist+genre, album, artist, genre, playlist, then all music. A playlist id takes effect
     * only when album, artist and genre ids are all non-positive.
     */
    private Cursor query(int count, int offset, long playlist_id,
                         long album_id, long artist_id, long genre_id,
                         long title_id) {
        Cursor cur = null;

        Log.d(LOGTAG, "start get Title list");
        // Create Cursor for title list
        if (album_id > 0 && artist_id > 0 && genre_id > 0) {
            String where = "";
            // title_id -1 lists every match; any other value narrows the result to that one title,
            // compared on titleFieldName.
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id) + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id) + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id) + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id);
            }

            // Genre filters query the genre members URI with the same column conditions as the
            // media table.
            cur = cr.query(Genres.Members.getContentUri("external",
                            genre_id),
                    null,
                    where,
                    null,
                    "TRACK ASC");

        } else if (album_id > 0 && artist_id > 0) {
            String where = "";
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id) + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id) + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id) + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id);
            }
            // Lists filtered by album sort by TRACK; artist, genre, playlist and unfiltered lists
            // sort by TITLE.
            cur = cr.query(Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    where, null,
                    "TRACK ASC");
        } else if (album_id > 0 && genre_id > 0) {
            String where = "";
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id) + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id);
            }
            cur = cr.query(Genres.Members.getContentUri("external",
                            genre_id),
                    null,
                    where,
                    null,
                    "TRACK ASC");
        } else if (artist_id > 0 && genre_id > 0) {
            String where = "";
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id) + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id);
            }
            cur = cr.query(Genres.Members.getContentUri("external",
                            genre_id),
                    null,
                    where,
                    null,
                    "TRACK ASC");
        } else if (album_id > 0) {
            String where = "";
            if (title_id != -1) {

                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id) + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ALBUM_ID + "="
                        + Long.toString(album_id);
            }
            cur = cr.query(Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    where, null,
                    "TRACK ASC");
        } else if (artist_id > 0) {
            String where = "";
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id) + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0" + " AND "
                        + MediaStore.Audio.Media.ARTIST_ID + "="
                        + Long.toString(artist_id);
            }
            cur = cr.query(Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    where, null,
                    "TITLE ASC");
        } else if (genre_id > 0) {
            String where = "";
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0";
            }
            cur = cr.query(Genres.Members.getContentUri("external",
                            genre_id),
                    null,
                    where,
                    null,
                    "TITLE ASC");
        } else if (playlist_id > 0) {
            String where = "";
            // Playlist member rows name the title column with an "audio" prefix, giving "audio_id"
            // in the standard layout.
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + "audio" + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0";
            }
            Uri uri = getTitlesInPlaylistURI(playlistType, playlist_id);
            cur = cr.query(uri, null, where, null,
                    "TITLE ASC");
        } else {
            Log.d(LOGTAG, "Get Title ID Qurery start");
            String where = "";
            if (title_id != -1) {
                where = "is_music>0" + " AND "
                        + titleFieldName + "="
                        + Long.toString(title_id);
            } else {
                where = "is_music>0";
            }
            cur = cr.query(Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    where, null,
                    "TITLE ASC");
        }
        Log.d(LOGTAG, "Get Title ID Qurery end");

        return cur;
    }

    /**
     * Wakes every thread waiting in listen. notifyAll needs this monitor, and callers inside
     * processCommand already hold it, which Java monitors allow since they are re-entrant.
     */
    private synchronized void sendNotify_forListen() {
        // wakeup
        if (numListening <= 0) {
            Log.w(LOGTAG, "Zero listening thread.");
        }
        Log.d(LOGTAG, new StringBuilder("sendNotify_forListen: ")
                .append("numListened = ").append(numListening).toString());
        this.notifyAll();
    }

    private ArrayDataSetGenerator setPos(int pos) {
        // pos is in whole seconds; mpControl_seek defers it when the player cannot seek yet.
        String response = mpControl_seek(pos);
        return makeResponse(response, "setpos");
    }

    /**
     * For cmd=albumprev/albumnext
     *
     * @param step Step for album skip
     */
    private ArrayDataSetGenerator skipAlbum(int step) {
        // Finds the current title's album, then moves step places through all albums with at least
        // one song, sorted by name and wrapping both ways. The chosen album is loaded as the
        // pre-selected list through getTitles and its first title is played.
        ArrayDataSetGenerator ret;
        long currentTitleId = logic.getCurrentTitleId();
        // Get the album id of the current playing song
        Cursor c = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null,
                titleFieldName + "=?", new String[]{Long.toString(currentTitleId)},
                null);
        // A null cursor or no row for the current title gives INTERNAL_ERROR.
        if (null != c && 0 < c.getCount()) {
            long albumId;
            c.moveToFirst();
            albumId = c.getLong(c.getColumnIndex(Audio.Media.ALBUM_ID));
            Log.d(LOGTAG, "skipAlbum: current album id: " + albumId + " name: "
                    + c.getString(c.getColumnIndex(Audio.Media.ALBUM)));
            if (null != c) {
                c.close();
                c = null;
            }

            long newAlbumId;

            // Get all album ids
            c = cr.query(Audio.Albums.EXTERNAL_CONTENT_URI,
                    null, Audio.Albums.NUMBER_OF_SONGS + ">0", null,
                    Audio.Albums.ALBUM + " ASC");
            // One or zero albums leave nowhere to move to, so NOT_APPLICABLE is answered.
            if (1 >= c.getCount()) {
                Log.w(LOGTAG, "skipAlbum: There are only one or less albums");
                if (null != c) {
                    c.close();
                    c = null;
                }
                ret = makeResponse(NOT_APPLICABLE, "album");
            } else {
                List<Long> albumIds = new ArrayList<Long>();
                while (c.moveToNext()) {
                    // Audio.Media._ID names the same "_id" column as the albums table id.
                    long nextAlbumId = c.getLong(c.getColumnIndex(Audio.Media._ID));
                    albumIds.add(nextAlbumId);
                }

                // Example: 5 albums, current at position 0, step -1 gives (0 - 1 + 5) % 5 = 4, the
                // last. If the current album is not in the list, indexOf gives -1, so step +1
                // lands on 0.
                int index = (albumIds.indexOf(albumId) + step + c.getCount())
                        % c.getCount();
                newAlbumId = albumIds.get(index);
                if (null != c) {
                    c.close();
                    c = null;
                }

                // getTitles with count 1 and offset 0 still stores the album's full title list
                // through getTitlesWithCursor, so getPreSongsList()[0] below is its first track in
                // TRACK order.
                Log.d(LOGTAG, "skipAlbum: new album id: " + newAlbumId);

                // Update play list for specified "skipped" album
                this.getTitles(1, 0, -1, newAlbumId, -1, -1, -1);

                // Play the first song of the "skipped" album
                String result = playWithTitleId(logic.getPreSongsList()[0]);
                // wake up listen
                sendNotify_forListen();

                ret = makeResponse(result, "album");
            }
        } else {
            Log.e(LOGTAG, "ERROR: skipAlbum: Media query failed! titleID: " + currentTitleId);
            if (null != c) {
                c.close();
            }
            ret = makeResponse(INTERNAL_ERROR, "album");
        }
        return ret;
    }

    private ArrayDataSetGenerator skipToNext() {
        String responseCode;

        // Listeners are woken whatever code mpControl_next returns.
        responseCode = mpControl_next();
        // wake up listen
        sendNotify_forListen();

        return makeResponse(responseCode, "skiptonext");
    }

    private ArrayDataSetGenerator skipToPrev() {
        String ret;

	   /*
	    * skiptoprev:
	    *   Skip to previous song in the list. If the current playback 
	    *   time is less than 5 seconds, go to previous song, otherwise 
	    *   restart current song from beginning.
	    */
        if (mpState == MP_STATE_ERROR ||
                mediaplayer.getCurrentPosition() / 1000 <= SKIP_TO_PREV_THRESHOLD) {
            // The ERROR check comes first so the || short-circuits and an errored player is not
            // asked its position; exactly 5 seconds still counts as early.
            ret = mpControl_prev();
        } else {
            ret = mpControl_seek(0);
        }

        // wake up listen
        sendNotify_forListen();

        return makeResponse(ret, "skiptoprev");
    }

    private ArrayDataSetGenerator stop() {
        // Pausing first saves the position through Logic before the stop; its result is dropped
        // and only the stop result is returned.
        mpControl_pause();
        String response = mpControl_stop();
        // unwait here
        sendNotify_forListen();

        return makeResponse(response, "stop");
    }

    /* (non-Javadoc)
     * @see com.dalvavan.musicplayer.MediaProvider#d(java.lang.String, java.lang.String)
	 */
    @Override
    public void d(String tag, String msg) {
        // Forwards to Log at debug level.
        Log.d(tag, msg);
    }

    /* (non-Javadoc)
     * @see com.dalvavan.musicplayer.MediaProvider#e(java.lang.String, java.lang.String)
	 */
    @Override
    public void e(String tag, String msg) {
        // Forwards to Log at error level.
        Log.e(tag, msg);
    }

    /**
     * Every numeric slot is parsed before the category is checked, so a non-number in any slot,
     * even one the category ignores, gives INVALID_ARGMENT; unposted slots hold "-1" and parse
     * fine. An unknown category returns null, which becomes a null byte result.
     */
    public ArrayDataSetGenerator getListInfo(String[] mpList) {
        ArrayDataSetGenerator ret = null;
        String strcategory;
        int count, offset;
        long genre_id, artist_id, album_id, playlist_id, title_id;

        try {
            strcategory = mpList[1];
            count = Integer.valueOf(mpList[2]);
            offset = Integer.valueOf(mpList[3]);
            genre_id = Long.valueOf(mpList[7]);
            artist_id = Long.valueOf(mpList[5]);
            album_id = Long.valueOf(mpList[6]);
            playlist_id = Long.valueOf(mpList[8]);
            title_id = Long.valueOf(mpList[4]);
        } catch (NumberFormatException e) {
            // Number format exception. Ignore this command.
            return makeResponse(INVALID_ARGMENT, "ls");
        }

        if (strcategory.equals("playlist")) {
            ret = getPlaylist(count, offset);
        } else if (strcategory.equals("genre")) {
            ret = getGenres(count, offset);
        } else if (strcategory.equals("artist")) {
            ret = getArtists(count, offset, genre_id);
        } else if (strcategory.equals("album")) {
            ret = getAlbums(count, offset, artist_id, genre_id);
        } else if (strcategory.equals("title")) {
            ret = getTitles(count, offset, playlist_id, album_id,
                    artist_id, genre_id, title_id);
        } else if (strcategory.equals("artisttoprating")) {
            ret = getArtistTopRating();
        } else { /* error */
            Log.w(LOGTAG, "getListInfo: Unknown command received cmd=ls&category=?????");
        }

        return ret;
    }

    /**
     * Returns the underlying MediaPlayer.
     *
     * @return MediaPlayer
     */
    public MediaPlayer getMediaPlayer() {
        return mediaplayer;
    }

    /**
     * @param titleId Title Id
     * @return HashMap< [ K, V ] >
     */
    public HashMap<String, String> getMetdataWithID(long titleId) {
        // Values default to "0" and are overwritten from the title row matched on titleFieldName;
        // the album position comes from getTitleIndexOfAlbum. Only found titles are cached in
        // _lastMetadata, so a missing one is queried again on every call, and callers share the
        // cached map itself.
        HashMap<String, String> metadata;
        // The cached _id was written with Long.toString, so parseLong succeeds on it.
        if (_lastMetadata != null && Long.parseLong(_lastMetadata.get("_id")) == titleId) {
            metadata = _lastMetadata;
            Log.i(LOGTAG, "getMetdataWithID: Use cached titleID = " + titleId);
        } else {

            metadata = new HashMap<String, String>(); // clean.
            String[] select = {Long.toString(titleId)};
            metadata.put("_id", Long.toString(titleId));
            metadata.put("_data", "0");
            metadata.put("title", "0");
            metadata.put("album_id", "0");
            metadata.put("album", "0");
            metadata.put("title", "0");
            metadata.put("artist_id", "0");
            metadata.put("artist", "0");
            metadata.put("duration", "0");
            metadata.put("titleIndexOfAlbum", "0");

            Cursor cur =
                    cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null,
                            titleFieldName + "=?", select, null);
            // For error
            if (cur == null) {
                Log.e(LOGTAG, "Media query failed! titleID: " + titleId);
            } else {
                if (cur.getCount() <= 0) {
                    // Title not found
                    Log.e(LOGTAG, "Title is not found! titleID: " + titleId);
                    if (null != cur) {
                        cur.close();
                        cur = null;
                    }
                } else {
                    // Title exists
                    String info;
                    cur.moveToFirst();
                    int columnIndex;

                    columnIndex = cur.getColumnIndex(MediaColumns.DATA);
                    info = cur.getString(columnIndex);
                    if (null != info) {
                        metadata.put(MediaColumns.DATA, info);
                    }

                    columnIndex = cur.getColumnIndex(MediaColumns.TITLE);
                    info = cur.getString(columnIndex);
                    if (null != info) {
                        metadata.put("title", info);
                    }

                    columnIndex = cur.getColumnIndex(Audio.AudioColumns.ALBUM_ID);
                    info = Long.toString(cur.getLong(columnIndex));
                    if (null != info) {
                        metadata.put("album_id", info);
                    }


                    columnIndex = cur.getColumnIndex(Audio.AudioColumns.ALBUM);
                    info = cur.getString(columnIndex);
                    if (null != info) {
                        metadata.put(Audio.AudioColumns.ALBUM, info);
                    }

                    columnIndex = cur.getColumnIndex(Audio.AudioColumns.ARTIST_ID);
                    info = Long.toString(cur.getLong(columnIndex));
                    if (null != info) {
                        metadata.put("artist_id", info);
                    }

                    columnIndex = cur.getColumnIndex(Audio.AudioColumns.ARTIST);
                    info = cur.getString(columnIndex);
                    if (null != info) {
                        metadata.put(Audio.AudioColumns.ARTIST, info);
                    }

                    columnIndex = cur.getColumnIndex(Audio.Media.DURATION);
                    // Duration is stored in milliseconds; integer division gives whole seconds, so
                    // 245678 becomes 245.
                    info = Long.toString(cur.getLong(columnIndex) / 1000);
                    if (null != info) {
                        metadata.put(Audio.Media.DURATION, info);
                    }

                    metadata.put("titleIndexOfAlbum",
                            Integer.toString(getTitleIndexOfAlbum(titleId)));
                    // The map is cached only here, after a row was found.
                    _lastMetadata = metadata;

                    if (null != cur) {
                        cur.close();
                        cur = null;
                    }
                }
            }
        }
        return metadata;
    }

    public int getNowPlayingNo() {
        return logic.getNowPlayingNo();
    }

    public int getPlayListCount() {
        return logic.getNowSongsList().length;
    }

    /**
     * Splits on "&" and "=" with no URL decoding. Every slot starts as "-1", so absent keys read
     * as -1 downstream. Unknown keys are logged and skipped, a repeated key keeps its last value,
     * and "a=b=c" stores "b". A recognised key with no value, such as "count=", aborts the parse
     * with null.
     */
    public String[] getPostDataValue(String str) {
        String[] value = new String[POST_CMD_MAX];
        String[] strList = str.split("&");
        String[] keyValue;
        int strListCounter = strList.length;
        for (int i = 0; i < POST_CMD_MAX; i++) {
            value[i] = "-1";
        }
        for (int i = 0; i < strListCounter; i++) {
            keyValue = strList[i].split("=");
            try {
                if (keyValue[0].equals("cmd")) {
                    value[CMD] = keyValue[1];
                } else if (keyValue[0].equals("category")) {
                    value[CATEGORY] = keyValue[1];
                } else if (keyValue[0].equals("count")) {
                    value[COUNT] = keyValue[1];
                } else if (keyValue[0].equals("offset")) {
                    value[OFFSET] = keyValue[1];
                } else if (keyValue[0].equals("title")) {
                    value[TITLE] = keyValue[1];
                } else if (keyValue[0].equals("artist")) {
                    value[ARTIST] = keyValue[1];
                } else if (keyValue[0].equals("album")) {
                    value[ALBUM] = keyValue[1];
                } else if (keyValue[0].equals("genre")) {
                    value[GENRE] = keyValue[1];
                } else if (keyValue[0].equals("playlist")) {
                    value[PLAYLIST] = keyValue[1];
                } else if (keyValue[0].equals("pos")) {
                    value[POS] = keyValue[1];
                } else if (keyValue[0].equals("repeat")) {
                    value[REPEAT] = keyValue[1];
                } else if (keyValue[0].equals("shuffle")) {
                    value[SHUFFLE] = keyValue[1];
                } else if (keyValue[0].equals("listindex")) {
                    value[LISTINDEX] = keyValue[1];
                } else if (keyValue[0].equals("id")) {
                    value[TITLEID] = keyValue[1];
                } else if (keyValue[0].equals("w")) {
                    value[WIDTH] = keyValue[1];
                } else if (keyValue[0].equals("h")) {
                    value[HEIGHT] = keyValue[1];
                } else {
                    Log.w(LOGTAG, "getPostDataValue ignores [" + strList[i] + "]");
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(LOGTAG, "ERROR: Unknown command is received.");
                value = null;
                break;
            }
        } // end for
        return value;
    }

    public Long[] getPreSongsList() {
        return logic.getPreSongsList();
    }

    public int getState() {
        return mpState;
    }

    @Override
    public String getStoragePath() {
        // Builds a fixed file path under external storage; the directory is not created here.
        String storage = Environment.getExternalStorageDirectory().getPath();
        return storage + "/uie_musicplayer/playinfo.dat";
    }

    /**
     * Pages titles as {id, title, artist, seconds} rows from query. An offset-0 call also hands
     * the whole result to Logic as the pre-selected list with its filter criteria, which a later
     * play by id activates; other offsets only close the cursor.
     */
    public ArrayDataSetGenerator getTitles(int count, int offset, long playlist_id,
                                           long album_id, long artist_id, long genre_id, long title_id) {
        String[][] list;
        String id;

        // Playlist member rows expose the title id as "audio" plus titleFieldName, so the id
        // column name differs from the media table.
        if (playlist_id > 0) {
            id = "audio" + titleFieldName;
        } else {
            id = titleFieldName;
        }

        Log.d(LOGTAG, "start get Title list");

        try {
            // Create Cursor for title list
            Cursor cur = query(count, offset, playlist_id, album_id,
                    artist_id, genre_id, title_id);

            int max_num = cur.getCount();

            // Example: 120 titles, count 50, offset 100: 120 - 100 = 20 < 50, so 21 rows.
            if (max_num < count && offset <= 0) {
                list = new String[max_num + 1][4];
            } else if (max_num - offset < count) {
                list = new String[max_num - offset + 1][4];
            } else {
                list = new String[count + 1][4];
            }

            // Make details
            cur.move(offset);
            int cnt = 0, index;
            String info;
            Long dur;
            Log.d(LOGTAG, "make responce data set");
            while (cur.moveToNext()) {
                int columnIndex = cur.getColumnIndex(MediaStore.MediaColumns.TITLE);
                info = cur.getString(columnIndex);
                int columnIndex_ARTIST = cur.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                String artist_name = cur.getString(columnIndex_ARTIST);

                // Make Title List
                Long info_id;
                int columnIndex_id = cur.getColumnIndex(id);
                info_id = cur.getLong(columnIndex_id);

                columnIndex_id = cur.getColumnIndex(Audio.Media.DURATION);
                dur = cur.getLong(columnIndex_id) / 1000;

                index = cnt + 1;
                list[index][0] = Long.toString(info_id);
                list[index][1] = info;
                list[index][2] = artist_name;
                list[index][3] = Long.toString(dur);
                cnt++;
                Log.v(LOGTAG, "No." + (cnt - 1) + " | id=" + info_id
                        + " | " + info + " | artist=" + artist_name + " | duration =" + dur);

                if (cnt >= count) {
                    break;
                }
            }
            // Row 0 is replaced with three cells because data rows here are four wide.
            list[0] = new String[3];
            list[0][0] = Integer.toString(max_num);
            list[0][1] = Integer.toString(offset);
            list[0][2] = Integer.toString(cnt);
            Log.d(LOGTAG, "Max=" + list[0][0] + " offset=" + list[0][1] +
                    " cnt=" + list[0][2]);
            Log.d(LOGTAG, "finish response make.");

            // getTitlesWithCursor rewinds and closes the cursor itself, so only the other branch
            // closes it here.
            if (offset == 0) {
                Long[] titles = getTitlesWithCursor(cur, id);
                logic.setPreSongsList(titles);
                logic.setCriterion(playlist_id, album_id, artist_id,
                        genre_id, title_id);
            } else {
                if (null != cur) {
                    cur.close();
                    cur = null;
                }
            }

        } catch (Exception e) {
            // For error
            list = new String[1][3];
            list[0][0] = "-1";
            list[0][1] = Integer.toString(offset);
            list[0][2] = "-1";
            Log.d(LOGTAG, "Error! Please check SD card mode.");
        }

        return makeResponseList(list, "Title", "ls_title");
    }

    /**
     * Stores the resolver, then probes playlistURI: zero rows, a null cursor or an
     * IllegalStateException switch layout, title column and URI back to the standard values. Other
     * exceptions propagate to the caller. Last, this instance is registered as completion and
     * prepared listener.
     */
    public void initialize(ContentResolver cr) {
        this.cr = cr;
        try {
            Cursor cur = this.cr.query(playlistURI, null, null, null, null);
            int id_count = 0;
            if (cur != null) {
                id_count = cur.getCount();
                cur.close();
                cur = null;
            }
            if (id_count == 0) {
                Log.d(LOGTAG, "this playlists uris not have playlistId");
                //use standard field
                if (playlistType == PLAYLIST_TYPE_GALAXY) {
                    playlistType = PLAYLIST_TYPE_ANDROID_STANDARD;
                    titleFieldName = TITLE_FIELD_NAME_ANDROID_STANDARD;
                    playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                }
            }
        } catch (IllegalStateException e) {
            Log.d(LOGTAG, "playlists uri is not exist.");
            if (playlistType == PLAYLIST_TYPE_GALAXY) {
                playlistType = PLAYLIST_TYPE_ANDROID_STANDARD;
                titleFieldName = TITLE_FIELD_NAME_ANDROID_STANDARD;
                playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            }
        }

        Log.d(LOGTAG, "decided fildname=" + titleFieldName);
        Log.d(LOGTAG, "decided URI=" + playlistURI);
        Log.d(LOGTAG, "decided Type=" + playlistType);

        mediaplayer.setOnCompletionListener(this);
        mediaplayer.setOnPreparedListener(this);
    }

    // Called when MediaPlayer music has finished
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Takes the same lock as the commands, resets the player, then asks Logic for the
        // successor index; -1 ends playback without starting another title. Listeners are woken in
        // both cases.
        synchronized (this) {
            mpControl_stop();
            int index = logic.successorIndex();
            if (index == -1) {
                Log.v(LOGTAG, "Music play completion. play next song.");
            } else {
                playWithListIndex(index);
            }
            // wakeup listen
            sendNotify_forListen();
        }
    }


    /**
     * Called only after prepareAsync, that is in async mode. It starts playback, applies a pending
     * seek left by mpControl_seek, and clears that seek even if start threw. A listen blocked in
     * wait() does not hold the lock taken here.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Async prepared
        synchronized (this) {
            try {
                mp.start();
                if (asyncSeekTo > 0) {
                    mp.seekTo(asyncSeekTo);
                }
                mpState = MP_STATE_PLAY;
            } catch (IllegalStateException e) {
                mpState = MP_STATE_ERROR;
                // Can be thrown if mpState is unexpected, e.g. when
                // commands POST /cmd=play&id=XX are issued rapidly and
                // multiple songs are being prepared in the meantime.
                Log.e(LOGTAG, "ERROR: Illegal state in onPrepared (ignored): " + e);
            }
            asyncSeekTo = 0;
        }
    }

    /**
     * The index is stored in Logic before the bounds check, so an index past the list still
     * becomes the song index; playback goes by the title id at that position.
     */
    public String playWithListIndex(int index) {
        String ret;

        this.logic.setSongIndex(index);
        if (logic.getNowSongsList().length <= index) {
            Log.e(LOGTAG, "getNowSongsList().length <= songIndex");
            ret = OUT_OF_INDEX;
        } else {
            ret = mpControl_play(logic.getTitleIdAt(index));
        }

        return ret;
    }

    /**
     * Dispatches on the CMD slot and returns a data set, or null for an unknown command;
     * NumberFormatException from a numeric slot becomes INVALID_ARGMENT. Being synchronized, one
     * command at a time touches the player, except that listen releases the lock while it waits.
     */
    synchronized public ArrayDataSetGenerator processCommand(String[] mpList) {
        ArrayDataSetGenerator ret;

        if (mpList[0].equals("ls")) {
            ret = getListInfo(mpList);
        } else if (mpList[0].equals("listen")) {
            // Long Polling
            ret = listen();
        } else if (mpList[0].equals("setpos")) {
            try {
                // Slot 9 is POS and holds whole seconds.
                ret = setPos(Integer.valueOf(mpList[9]));
            } catch (NumberFormatException e) {
                ret = makeResponse(INVALID_ARGMENT, "setpos");
            }
        } else if (mpList[0].equals("skiptoprev")) {
            ret = skipToPrev();
        } else if (mpList[0].equals("skiptonext")) {
            ret = skipToNext();

        } else if (mpList[0].equals("albumprev")) {
            ret = albumPrev();

        } else if (mpList[0].equals("albumnext")) {
            ret = albumNext();

        } else if (mpList[0].equals("pause")) {
            ret = pause();
        } else if (mpList[0].equals("play")) {
            try {
                ret = play(Long.valueOf(mpList[TITLEID]));
            } catch (NumberFormatException e) {
                ret = makeResponse(INVALID_ARGMENT, "play");
            }
        } else if (mpList[0].equals("stop")) {
            ret = stop();

        } else if (mpList[0].equals("metadata")) {
            // metadata reads its relative position from the title slot (4), as in title=next.
            ret = getMetadata(mpList[4]);
        } else if (mpList[0].equals("playbackmode")) {
            // Slots 10 and 11 are REPEAT and SHUFFLE, passed on as raw strings.
            ret = playbackMode(mpList[10], mpList[11]);
        } else {
            Log.e(LOGTAG, "ERROR: invalid cmd = " + mpList[0]);
            ret = null;
        }
        return ret;
    }

    /**
     * Entry point for a raw request body: parse, then send artwork to getArtwork and everything
     * else to the array overload followed by toUJBC. Null comes back for a parse failure, an empty
     * cmd, non-numeric artwork arguments or an unknown command. A request without cmd carries "-1"
     * in that slot and ends as an unknown command.
     */
    public synchronized byte[] processCommand(String request) {
        // Process all the POST commands
        Log.i(LOGTAG, "processCommand: [" + request + "]");
        // Only a warning: commands still run while an async prepare is pending, and mpControl_stop
        // resets such a player.
        if (mpState == MP_STATE_PREPARING) {
            Log.w(LOGTAG, "processCommand: prepareAsync might take too long.");
        }

        byte[] ret = null;
        String[] strList = getPostDataValue(request);
        if (!(strList == null) && !(strList[CMD] == null)) {
            if (strList[CMD].equals("")) {
                Log.e(LOGTAG, "ERROR: cmd is null or nothing");
                ret = null;
            } else if (strList[CMD].equals("artwork")) {
                try {
                    // Artwork uses the id slot as an album id and w and h as the target size; an
                    // unposted id is -1, which yields an empty array.
                    ret = getArtwork(Long.valueOf(strList[TITLEID]), Integer.valueOf(strList[WIDTH]),
                            Integer.valueOf(strList[HEIGHT]));
                } catch (NumberFormatException e) {
                    Log.e(LOGTAG, "ERROR: invalid artwork argument");
                    ret = null;
                }
            } else {
                ret = arrayDataSetToBytes(processCommand(strList));
            }
        } else {
            ret = null;
            Log.e(LOGTAG, "ERROR: cmd is null or nothing");
        }
        return ret;
    }

    /**
     * Returns every matching title id without paging and without touching Logic; a null cursor
     * gives an empty array.
     */
    @Override
    public Long[] selectTitles(int count, int offset, long playlist_id,
                               long album_id, long artist_id, long genre_id, long title_id) {
        Cursor cur = query(count, offset, playlist_id, album_id,
                artist_id, genre_id, title_id);

        if (cur == null) {
            return new Long[]{};
        } else {
            String id;
            if (playlist_id > 0) {
                id = "audio" + titleFieldName;
            } else {
                id = titleFieldName;
            }
            return getTitlesWithCursor(cur, id);
        }
    }

    /**
     * This method should be called just after getInstance() and before
     * processCommand(). Call with true to prepare and start playback
     * synchronously; with false, playback is prepared asynchronously.
     *
     * @param isPlaySync
     */
    public void setSyncPlay(boolean isPlaySync) {
        this.isPlaySync = isPlaySync;
    }

    /* (non-Javadoc)
     * @see com.dalvavan.musicplayer.MediaProvider#v(java.lang.String, java.lang.String)
     */
    @Override
    public void v(String tag, String msg) {
        // Forwards to Log at verbose level.
        Log.v(tag, msg);
    }

    /* (non-Javadoc)
     * @see com.dalvavan.musicplayer.MediaProvider#w(java.lang.String, java.lang.String)
     */
    @Override
    public void w(String tag, String msg) {
        // Forwards to Log at warning level.
        Log.w(tag, msg);
    }

}
