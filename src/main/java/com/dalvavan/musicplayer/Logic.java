/*
 * Keeps a music player's play queue as track IDs plus a play order. A list staged with
 * setPreSongsList becomes active through activateSongList, which copies it to nowSongsList, resets
 * playOrderList to 0..n-1, locates the last song and then shuffles or re-sorts for the current
 * mode. songIndex is a position in playOrderList, and playOrderList maps it to an index in
 * nowSongsList. The getters for the list, the order and the index call load lazily, restoring what
 * save wrote to the provider's storage path.
 */
package com.dalvavan.musicplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Logic {

    private static final int SHUFFLE_OFF = 0;
    private static final int SHUFFLE_ON = 1;
    private static final int AUTO_SHUFFLE = SHUFFLE_OFF;
    private static final int MANUAL_SHUFFLE = SHUFFLE_ON;
    private static final int REPEAT_OFF = 0;
    private static final int REPEAT_ONE = 1;
    private static final int REPEAT_ALL = 2;
    /**
     * While this holds -1, getSongIndex calls load.
     */
    private int songIndex = -1; // 現在再生or再生予定の楽曲（ソート後のindex）
    private Long[] preSongsList = {}; // キャッシュされたtrackIdの配列
    /**
     * True from setPreSongsList until activateSongList consumes the staged list.
     */
    private boolean existPreSongs = false;
    private Long[] nowSongsList = null; // 再生対象のtrackIdの配列
    private Integer[] playOrderList = null; // nowSongsList内のindexから再生順のindexへの変換表
    private int currentPosition = 0; // 楽曲の再生位置
    private long storeTitleId = -1;
    private long storeArtistId = -1;
    private long storeAlbumId = -1;
    private long storeGenreId = -1;
    private long storePlaylistId = -1;
    private int repeatMode = REPEAT_OFF;
    private int shuffleMode = AUTO_SHUFFLE;
    private MediaProvider provider;
    private final static String LOGTAG = "UIEMP";

    public Logic(MediaProvider p) {
        this.provider = p;
    }

    /**
     * shuffle with option useKeep.
     * when useKeep is 1, the current song is moved to the top of the order.
     * 
     */
    private void listShuffle(Integer[] original, int useKeep) {
        final int originalLength = original.length;
        // Arrays.asList is backed by the array, so the shuffle and swap below reorder the caller's
        // array in place.
        List<Integer> shuffleList = Arrays.asList(original);
        // The value at the current position is an index into nowSongsList. It is read before
        // shuffling so the same song can be found and swapped to position 0; with useKeep 0,
        // songIndex is left unchanged.
        final int songID = original[getSongIndex()];
        Collections.shuffle(shuffleList);
        if (useKeep == 1) {
            Collections.swap(shuffleList, 0,
                    shuffleList.indexOf(songID));
            // update current song pointer
            setSongIndex(0);
        }

        provider.v(LOGTAG, "---- ListShuffle ----");
        for (int i = 0; i < originalLength; i++) {
            provider.v(LOGTAG, "No." + i + " = play No." + original[i]);
        }
        provider.v(LOGTAG, "--------------------");
    }

    /**
     * load current playlist information.
     */
    private void load() {
        boolean firstOpen = false;
        Long[] songs = {};
        long lastSongID = -1;
        try {
            // read Player storable status. (Current selected playlist
            // information)
            File file = new File(provider.getStoragePath());
            FileReader fstream = new FileReader(file);
            BufferedReader br = new BufferedReader(fstream);
            String strLine;
            try {
                strLine = br.readLine();
            } finally {
                br.close();
            }
            // A missing file makes the FileReader throw, and an empty file gives a null line that
            // makes the split throw. Both cases, like a line with fewer than seven fields, end in
            // the catch and the all-songs fallback.
            if (strLine != "") {
                String[] str_info = strLine.split(",");
                long playlistID;
                long albumID;
                long artistID;
                long genreID;
                long titleID;

                // parse string (same order as written by save())
                titleID = Long.valueOf(str_info[0]);
                artistID = Long.valueOf(str_info[1]);
                albumID = Long.valueOf(str_info[2]);
                genreID = Long.valueOf(str_info[3]);
                playlistID = Long.valueOf(str_info[4]);
                lastSongID = Long.valueOf(str_info[5]);
                currentPosition = Integer.valueOf(str_info[6]);

                // get nowSongsList with selected criteria
                // Saved criteria are kept even if they select no songs now; all songs are loaded
                // below only when the file cannot be read.
                songs = provider.selectTitles(1, 0, playlistID, albumID,
                        artistID, genreID, titleID);
                firstOpen = true;
                setCriterion(playlistID, albumID, artistID, genreID,
                        titleID);
            }
        } catch (Exception e) {
            provider.w(LOGTAG, "playinfo.dat is unreadable or malformed.");
        }
        // The fallback selects all songs with no criteria. lastSongID keeps any value parsed
        // before a failure and is looked up in the full list.
        if (firstOpen == false) {
            // cache all songs in default order.
            currentPosition = 0;
            songs = provider.selectTitles(1, 0, -1, -1, -1, -1, -1);
            setCriterion(-1, -1, -1, -1, -1);
        }

        setPreSongsList(songs);
        activateSongList(lastSongID);
    }

    public void activateSongList(long lastSongID) {
        // update active song list
        nowSongsList = preSongsList;
        existPreSongs = false;
        // initialize playorder
        playOrderList = new Integer[getNowSongsList().length];
        for (int i = 0; i < playOrderList.length; i++) {
            playOrderList[i] = i;
        }

        // check if last song ID still exists,
        // and update song index with song in the order.
        setCurrentTitleId(lastSongID);
        // With shuffle off, this re-sorts the order and re-finds the song; with shuffle on, the
        // current song is moved to position 0.
        doShuffle();
    }

    public void doShuffle() {
        // An empty list has no current song to keep.
        if (getNowSongsList().length > 0) {
            playOrderListShuffle(shuffleMode, 1); // keep current
        }
    }

    public boolean existsPreSongs() {
        return existPreSongs;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public long getCurrentTitleId() {
        long currentTitleId = 0;
        if (getNowSongsList().length > 0) {
            currentTitleId = getTitleIdAt(songIndex);
        }
        return currentTitleId;
    }

    public int getNextSongIndex() {
        int nextSongIndex;
        boolean lastSong = true;

        nextSongIndex = getSongIndex() + 1;
        if (nextSongIndex >= getNowSongsList().length) {
            lastSong = true;
        } else {
            lastSong = false;
        }

        // REPEAT_OFF stays on the last song instead of passing the end. REPEAT_ONE and REPEAT_ALL
        // wrap to 0, e.g. index 2 of 3 songs gives 0.
        switch (repeatMode) {
            case REPEAT_OFF:
                if (lastSong == true) {
                    nextSongIndex = getSongIndex();
                }
                break;
            case REPEAT_ONE:
            case REPEAT_ALL:
                if (lastSong == true) {
                    // Wrapping with shuffle on reshuffles the whole order without keeping the
                    // current song, so this getter changes playOrderList while leaving songIndex
                    // as it was.
                    if (shuffleMode == SHUFFLE_ON) {
                        provider.d(LOGTAG, "all songs are finished, shuffle again.");
                        listShuffle(getPlayOrderList(), 0); // don't keep current
                    }
                    nextSongIndex = 0;
                }
                break;
            default:
                nextSongIndex = getSongIndex();
                break;
        }
        return nextSongIndex;
    }

    public int getNowPlayingNo() {
        return getPlayOrderList()[getSongIndex()];
    }

    public Long[] getNowSongsList() {
        if (nowSongsList == null) {
            load();
        }
        return nowSongsList;
    }

    public Integer[] getPlayOrderList() {
        if (playOrderList == null) {
            load();
        }
        return playOrderList;
    }

    public Long[] getPreSongsList() {
        return preSongsList;
    }

    public int getPreviousSongIndex() {
        int preSongIndex;
        boolean firstSong = true;

        preSongIndex = getSongIndex() - 1;
        if (preSongIndex < 0) {
            firstSong = true;
        } else {
            firstSong = false;
        }

        // REPEAT_OFF clamps at the first song; the repeat modes wrap to the last, e.g. index 0 of
        // 5 songs gives 4.
        switch (repeatMode) {
            case REPEAT_OFF:
                if (firstSong == true) {
                    preSongIndex = 0;
                }
                break;
            case REPEAT_ONE:
            case REPEAT_ALL:
                if (firstSong == true) {
                    preSongIndex = getNowSongsList().length - 1;
                }
                break;
            default:
                preSongIndex = getSongIndex();
                break;
        }
        return preSongIndex;
    }

    public int getSongIndex() {
        if (songIndex == -1) {
            load();
        }
        return songIndex;
    }

    /**
     * Does two lookups: the ID's first index in nowSongsList, then the play position holding that
     * index. It reads the fields directly, so it never triggers load and needs an active list.
     * Returns -1 when the ID is absent.
     */
    public int getSongIndexAt(long titleID) {

        // find title index
        int bodyIndex = -1;
        for (int i = 0; i < nowSongsList.length; i++) {
            if (titleID == nowSongsList[i]) {
                bodyIndex = i;
                break;
            }
        }
        // find order index
        if (bodyIndex != -1) {
            for (int i = 0; i < playOrderList.length; i++) {
                if (bodyIndex == playOrderList[i]) {
                    return i;
                }
            }
        }
        return -1; // fail
    }

    public long getTitleIdAt(int index) {
        // Maps a play position to a list index and then to an ID: with order [2, 0, 1] and IDs
        // [10, 11, 12], position 0 gives 12.
        return getNowSongsList()[getPlayOrderList()[index]];
    }

    public boolean isFirstSong() {
        return (getSongIndex() == 0);
    }

    public boolean isLastSong() {
        // For an empty list this compares the index against -1, so it returns true.
        return (getSongIndex() >= getNowSongsList().length - 1);
    }

    public void playOrderListShuffle(int shuffle, int useKeep) {
        // With shuffle on, the order is reordered in place, keeping the current song at 0 when
        // useKeep is 1. Otherwise the order, a permutation of 0..n-1, is sorted back to identity,
        // and songIndex moves to wherever the remembered ID now sits.
        if (shuffle == SHUFFLE_ON) {
            listShuffle(getPlayOrderList(), useKeep);
        } else {
            // record last ID
            long lastSongID = getTitleIdAt(getSongIndex());

            // re-sort playorder
            Arrays.sort(getPlayOrderList());

            // find new index LastSongID points
            int newIndex = getSongIndexAt(lastSongID);
            setSongIndex(newIndex);

            provider.d(LOGTAG, "list sorted. play index changed to No." + newIndex);
        }
    }

    public String repeatString() {
        // Any mode other than 0 or 1 reads as "all".
        return ((repeatMode == 0) ? "off" : ((repeatMode == 1) ? "one" : "all"));
    }

    public void save() {
        // create save string
        String strSave = "" + Long.toString(storeTitleId);
        strSave += "," + Long.toString(storeArtistId);
        strSave += "," + Long.toString(storeAlbumId);
        strSave += "," + Long.toString(storeGenreId);
        strSave += "," + Long.toString(storePlaylistId);
        strSave += "," + Long.toString((getNowSongsList().length > 0) ? getTitleIdAt(getSongIndex()) : -1);
        strSave += "," + Integer.toString(currentPosition);

        try {
            File file = new File(provider.getStoragePath());
            // mkdir creates only the immediate parent directory; the writer then replaces the
            // whole file.
            file.getParentFile().mkdir();
            FileWriter fstream = new FileWriter(file, false);
            BufferedWriter br = new BufferedWriter(fstream);
            try {
                br.write(strSave);
            } finally {
                br.close();
            }
        } catch (IOException e) {
            provider.e(LOGTAG, "ERROR: saving playinfo.dat failed.");
        }
    }

    public void setCriterion(long playlistID, long albumID, long artistID,
            long genreID, long titleID) {
        storeTitleId = titleID;
        storeArtistId = artistID;
        storeAlbumId = albumID;
        storeGenreId = genreID;
        storePlaylistId = playlistID;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setCurrentTitleId(long enq_titleId) {
        // check if enq_titleId is valid
        int newIndex = -1;
        // -1 means no saved song, so playback starts at the first position and keeps
        // currentPosition. An ID not in the list also starts at the top but resets currentPosition
        // to 0. A found ID's list index is mapped to its play position.
        if (enq_titleId == -1) {
            newIndex = 0;
        } else {
            // find in this order.
            List<Long> titleList = Arrays.asList(getNowSongsList());
            List<Integer> songList = Arrays.asList(getPlayOrderList());

            // search returns index in titleList
            int index = titleList.indexOf(enq_titleId);
            if (index == -1) {
                // if enq_titleId is not found, start from the top.
                newIndex = 0;
                currentPosition = 0;
            } else {
                // get index in songList
                newIndex = songList.indexOf(index);
            }
        }
        setSongIndex(newIndex);
    }

    public void setPlayMode(String strRepeat, String strShuffle) {
        // repeat == off / one / all
        if (strRepeat.equals("off")) {
            repeatMode = REPEAT_OFF;
        } else if (strRepeat.equals("one")) {
            repeatMode = REPEAT_ONE;
        } else if (strRepeat.equals("all")) {
            repeatMode = REPEAT_ALL;
        }

        // shuffle == on / off
        int prevShuffleMode = shuffleMode;
        if (strShuffle.equals("on")) {
            shuffleMode = SHUFFLE_ON;
        } else if (strShuffle.equals("off")) {
            shuffleMode = SHUFFLE_OFF;
        }

        provider.d(LOGTAG, "-- repeat=off(0),one(1),all(2) | shuffle=off(0),on(1) --");
        provider.d(LOGTAG, "playmode is repeat=" + repeatMode + " | shuffle=" + shuffleMode);

        // shuffle/sort when (shuffleMode changed)
        if (prevShuffleMode != shuffleMode) {
            provider.d(LOGTAG, "list shuffle or sort execute");
            // Only a real change reorders: turning shuffle on shuffles and keeps the current song
            // first, and turning it off restores list order.
            this.doShuffle();
        }
    }

    public void setPreSongsList(Long[] preSongsList) {
        // Only stages the list; nothing plays from it until activateSongList runs.
        this.preSongsList = preSongsList;
        existPreSongs = true;
    }

    public void setSongIndex(int songIndex) {
        this.songIndex = songIndex;
    }

    public String shuffleString() {
        return ((shuffleMode == 0) ? "off" : "on");
    }

    public int successorIndex() {
        int condition_InRange;
        // Picks the index to play after the current song ends: -1 stops after the last song with
        // repeat off, REPEAT_ONE replays the current index, and REPEAT_ALL uses getNextSongIndex,
        // which may reshuffle.
        switch (repeatMode) {
            case REPEAT_OFF:
                if (isLastSong()) {
                    condition_InRange = -1;
                } else {
                    condition_InRange = getNextSongIndex();
                }
                break;
            case REPEAT_ALL:
                condition_InRange = getNextSongIndex();
                break;
            case REPEAT_ONE:
                condition_InRange = getSongIndex();
                break;
            default:
                condition_InRange = -1;
                break;
        }
        return condition_InRange;
    }
}
