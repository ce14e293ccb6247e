/*
 * Drives the music player end to end over the micro server. setUp fills a fake MediaStore with six
 * songs, three albums, two genres and two playlists, registers each song path with the shadow
 * media player, then starts a server and client that tearDown stops. Commands travel as query
 * strings through procedure 9 in call, which drops the leading int and runs the main looper's due
 * tasks, so playback callbacks have fired before assertions. ds and check read the reply as a data
 * set and compare key=value pairs. An ls of titles sets the list that play, skip and metadata
 * walk, so tests that play call it first. The listen test polls procedures 10 and 11, and the
 * persistence tests build a second MusicPlayer directly.
 */
package com.dalvavan.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.dalvavan.microserver.MicroServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testutil.MediaStoreLibrary;
import testutil.MicroServerClient;
import testutil.UjbcDataSet;
import testutil.Xdr;

/**
 * Music player commands through the micro server's RPC procedures 9 to 12, with a library of six
 * songs in MediaStore. By title: Aria(5), Brook(3), Cliff(4), Dawn(1), Echo(2), Fjord(6); album
 * Alpha(10) holds Dawn and Echo, Beta(20) Brook, Aria and Fjord by track, Gamma(30) Cliff.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private MicroServer ms;
    private MicroServerClient client;

    @Before
    public void setUp() throws Exception {
        // The 40x20 JPEG becomes Alpha's art, which the artwork test asks for at 8x6; Beta and
        // Gamma get no art.
        File art = new File(Environment.getExternalStorageDirectory(), "alpha.jpg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", art);
        MediaStoreLibrary lib = MediaStoreLibrary.install();
        lib.album(10, "Alpha", "Ann", art.getPath());
        lib.album(20, "Beta", "Bob", null);
        lib.album(30, "Gamma", "Cid", null);
        // As the ls replies bear out, the arguments are id, title, album id, artist id, artist
        // name, length in ms, track number and path; 60000 ms shows as Duration=60.
        lib.song(1, "Dawn", 10, 100, "Ann", 60000, 1, "/music/1.mp3");
        lib.song(2, "Echo", 10, 100, "Ann", 60000, 2, "/music/2.mp3");
        lib.song(3, "Brook", 20, 200, "Bob", 60000, 1, "/music/3.mp3");
        lib.song(4, "Cliff", 30, 300, "Cid", 60000, 1, "/music/4.mp3");
        lib.song(5, "Aria", 20, 200, "Bob", 60000, 2, "/music/5.mp3");
        lib.song(6, "Fjord", 20, 200, "Bob", 60000, 3, "/music/6.mp3");
        // Rock holds Dawn and Brook, Jazz only Cliff; playlist Mix lists Brook before Dawn, and ls
        // by playlist keeps that order rather than title order.
        lib.genre(7, "Rock", 1, 3);
        lib.genre(8, "Jazz", 4);
        lib.playlist(5, "Mix", 3, 1);
        lib.playlist(6, "Calm", 4);
        // Each path gets a 60 s length and no preparation delay, so a play prepares as soon as the
        // main looper idles; the preparing test overrides path 4 with a 1 s delay.
        for (int i = 1; i <= 6; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ms = MicroServerClient.startServer(null);
        client = MicroServerClient.connect(ms);
    }

    @After
    public void tearDown() throws Exception {
        MicroServerClient.stop(ms, client);
    }

    /** Procedure 9: the reply's bytes, then the main looper's due tasks (e.g. onPrepared) run. */
    private byte[] call(String command) throws IOException {
        Xdr reply = new Xdr(client.call(9, new Xdr().putString(command).toBytes()));
        // The leading int is read and discarded; only the opaque payload is returned.
        reply.getInt();
        byte[] bytes = reply.getOpaque();
        // Idling runs posted tasks such as onPrepared, so state assertions made right after a call
        // see their effect.
        shadowOf(Looper.getMainLooper()).idle();
        return bytes;
    }

    private UjbcDataSet ds(String command) throws IOException {
        return new UjbcDataSet(call(command));
    }

    /** Asserts the reply's signature and then key=value pairs. */
    private static void check(UjbcDataSet ds, String signature, String... pairs) {
        assertEquals(signature, ds.signature);
        for (String p : pairs) {
            // Splitting at the first "=" only keeps any "=" inside the value; the key doubles as
            // the failure message.
            String[] kv = p.split("=", 2);
            assertEquals(kv[0], kv[1], ds.get(kv[0]));
        }
    }

    private String current() throws IOException {
        return ds("cmd=metadata&title=current").get("SongMetadata.TitleID");
    }

    private ShadowMediaPlayer device() {
        return shadowOf(MusicPlayer.getInstance().getMediaPlayer());
    }

    @Test
    public void lsListsEachCategoryWithCountOffsetAndIds() throws Exception {
        // Titles sort by name as Aria, Brook, Cliff, Dawn, Echo, Fjord, so offset 1 with count 2
        // gives Brook(3) and Cliff(4), while AllNumbers still counts all six.
        check(ds("cmd=ls&category=title&count=2&offset=1"), "ls_title", "Title.AllNumbers=6",
                "Title.Offset=1", "Title.Number=2", "Title.0.ID=3", "Title.0.Name=Brook",
                "Title.0.ArtistName=Bob", "Title.0.Duration=60", "Title.1.ID=4");
        check(ds("cmd=ls&category=title&count=9&offset=0&album=10&artist=100"), "ls_title",
                "Title.Number=2", "Title.0.Name=Dawn", "Title.1.Name=Echo");
        check(ds("cmd=ls&category=title&count=9&offset=0&playlist=5"), "ls_title",
                "Title.AllNumbers=2", "Title.0.ID=3", "Title.1.ID=1");
        check(ds("cmd=ls&category=title&count=9&offset=0&genre=8"), "ls_title",
                "Title.AllNumbers=1", "Title.0.Name=Cliff");
        check(ds("cmd=ls&category=title&count=9&offset=0&title=6"), "ls_title",
                "Title.AllNumbers=1", "Title.0.Name=Fjord");
        check(ds("cmd=ls&category=album&count=9&offset=0&artist=200"), "ls_album",
                "Album.AllNumbers=1", "Album.0.ID=20", "Album.0.Name=Beta", "Album.0.ArtistName=Bob");
        check(ds("cmd=ls&category=album&count=9&offset=0&genre=8"), "ls_album",
                "Album.AllNumbers=1", "Album.0.Name=Gamma");
        // Rock's songs are Dawn by Ann and Brook by Bob, hence two artists.
        check(ds("cmd=ls&category=artist&count=9&offset=0&genre=7"), "ls_artist",
                "Artist.AllNumbers=2", "Artist.0.ID=100", "Artist.0.Name=Ann", "Artist.1.Name=Bob");
        // Genres by name are Jazz then Rock, so offset 1 leaves Rock(7).
        check(ds("cmd=ls&category=genre&count=1&offset=1"), "ls_genre", "Genre.AllNumbers=2",
                "Genre.Offset=1", "Genre.Number=1", "Genre.0.ID=7", "Genre.0.Name=Rock");
        check(ds("cmd=ls&category=playlist&count=9&offset=0"), "ls_playlist",
                "Playlist.AllNumbers=2", "Playlist.0.Name=Calm", "Playlist.1.ID=5");
        // Without count or offset, all three artists come back.
        check(ds("cmd=ls&category=artisttoprating"), "ls_artisttoprating", "Artist.AllNumbers=3",
                "Artist.0.Name=Bob", "Artist.1.Name=Ann", "Artist.2.Name=Cid", "Artist.2.Rating=0");
        // A count that is not a number is an invalid argument.
        check(ds("cmd=ls&category=title&count=all&offset=0"), "ls", "PlayerControl.ResponseCode=6");
    }

    @Test
    public void aLaterPageBelowCountHoldsOnlyTheRowsLeft() throws Exception {
        UjbcDataSet albums = ds("cmd=ls&category=album&count=9&offset=1");
        // Three albums at offset 1 with count 9 leave only Beta and Gamma, so Number is 2 and no
        // third row exists.
        check(albums, "ls_album", "Album.AllNumbers=3", "Album.Offset=1", "Album.Number=2",
                "Album.0.Name=Beta", "Album.1.Name=Gamma");
        assertNull(albums.get("Album.2.ID"));
        check(ds("cmd=ls&category=genre&count=9&offset=1"), "ls_genre", "Genre.Number=1",
                "Genre.0.Name=Rock");
    }

    @Test
    public void albumsOfAGenreHoldingNoSongOfTheArtistAreNone() throws Exception {
        // Jazz holds only Cliff, by Cid.
        check(ds("cmd=ls&category=album&count=9&offset=0&artist=100&genre=8"), "ls_album",
                "Album.AllNumbers=0", "Album.Number=0");
    }

    @Test
    public void unknownCommandIsRejectedWithTheLeadingIntAlone() throws Exception {
        // These go through client.call directly because the reply is only four zero bytes, with no
        // opaque for call to read.
        assertArrayEquals(new byte[4], client.call(9, new Xdr().putString("cmd=dance").toBytes()));
        assertArrayEquals(new byte[4], client.call(9, new Xdr().putString("cmd=ls&category=dance").toBytes()));
    }

    @Test
    public void playPauseResumeSkipAlbumSeekModeAndStopDriveTheMediaPlayer() throws Exception {
        // Listing all titles makes the play list Aria, Brook, Cliff, Dawn, Echo, Fjord, which the
        // skip steps below walk.
        call("cmd=ls&category=title&count=9&offset=0");
        check(ds("cmd=play&id=4"), "play", "PlayerControl.ResponseCode=0");
        assertEquals(DataSource.toDataSource("/music/4.mp3"), device().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, device().getState());
        // setpos takes seconds: 30 becomes a raw position of 30000 ms, and pause reports 30.
        check(ds("cmd=setpos&pos=30"), "setpos", "PlayerControl.ResponseCode=0");
        check(ds("cmd=pause"), "pause", "PlayerControl.ResponseCode=0",
                "SongMetadata.CurrentPlaybackTime=30");
        assertEquals(ShadowMediaPlayer.State.PAUSED, device().getState());
        check(ds("cmd=play"), "play", "PlayerControl.ResponseCode=0");
        assertEquals(ShadowMediaPlayer.State.STARTED, device().getState());
        assertEquals(30000, device().getCurrentPositionRaw());
        // Past 5 s skiptoprev restarts the song; within them it goes to the previous one.
        check(ds("cmd=skiptoprev"), "skiptoprev", "PlayerControl.ResponseCode=0");
        assertEquals("4", current());
        assertEquals(0, device().getCurrentPositionRaw());
        // Cliff has just restarted at 0, within 5 s, so this goes back to Brook(3), the title
        // before it.
        call("cmd=skiptoprev");
        assertEquals("3", current());
        check(ds("cmd=skiptonext"), "skiptonext", "PlayerControl.ResponseCode=0");
        assertEquals("4", current());
        // Albums by name: Alpha, Beta, Gamma (Cliff's); next wraps to Alpha's first track.
        check(ds("cmd=albumnext"), "album", "PlayerControl.ResponseCode=0");
        assertEquals("1", current());
        call("cmd=albumprev");
        assertEquals("4", current());
        assertEquals(DataSource.toDataSource("/music/4.mp3"), device().getDataSource());
        check(ds("cmd=playbackmode&repeat=all&shuffle=on"), "playbackmode",
                "PlayerControl.ResponseCode=0");
        check(ds("cmd=metadata&title=current"), "metadata_current", "SongMetadata.Repeat=all",
                "SongMetadata.Shuffle=on");
        call("cmd=playbackmode&repeat=off&shuffle=off");
        check(ds("cmd=stop"), "stop", "PlayerControl.ResponseCode=0");
        assertEquals(ShadowMediaPlayer.State.IDLE, device().getState());
    }

    @Test
    public void stopWhileASongIsPreparingKeepsThePlayerStopped() throws Exception {
        // Cliff takes a second to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/4.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 1000));
        call("cmd=ls&category=title&count=9&offset=0");
        call("cmd=play&id=4");
        check(ds("cmd=stop"), "stop", "PlayerControl.ResponseCode=0");
        // The stop came while Cliff was still preparing; idling 2 s lets the 1 s preparation run
        // out before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.IDLE, device().getState());
    }

    @Test
    public void metadataOfCurrentNextAndPreviousTitleAndAlbumArtwork() throws Exception {
        // Beta's titles in track order are Brook(3), Aria(5), Fjord(6), so Aria sits at index 1,
        // next is Fjord and previous is Brook.
        call("cmd=ls&category=title&count=9&offset=0&album=20");
        call("cmd=play&id=5");
        check(ds("cmd=metadata&title=current"), "metadata_current", "SongMetadata.TitleID=5",
                "SongMetadata.TitleName=Aria", "SongMetadata.AlbumID=20", "SongMetadata.AlbumName=Beta",
                "SongMetadata.ArtistID=200", "SongMetadata.ArtistName=Bob", "SongMetadata.Duration=60",
                "SongMetadata.TitleIndexOfAlbum=1", "SongMetadata.Repeat=off");
        check(ds("cmd=metadata&title=next"), "metadata_next", "SongMetadata.TitleID=6",
                "SongMetadata.TitleName=Fjord", "SongMetadata.CurrentPlaybackTime=0");
        check(ds("cmd=metadata&title=prev"), "metadata_prev", "SongMetadata.TitleID=3");
        // On the last title, next is the same title unless the whole list repeats.
        call("cmd=play&id=6");
        assertEquals("6", ds("cmd=metadata&title=next").get("SongMetadata.TitleID"));
        call("cmd=playbackmode&repeat=all&shuffle=off");
        // With repeat all, next wraps from Fjord to Brook, the list's first title.
        assertEquals("3", ds("cmd=metadata&title=next").get("SongMetadata.TitleID"));
        call("cmd=playbackmode&repeat=off&shuffle=off");

        // The 40x20 art comes back scaled to the requested 8x6, starting with the JPEG marker FF
        // D8.
        byte[] jpeg = call("cmd=artwork&id=10&w=8&h=6");
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
        Bitmap art = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(8, art.getWidth());
        assertEquals(6, art.getHeight());
        // An album without art gives no bytes.
        assertEquals(0, call("cmd=artwork&id=20&w=8&h=6").length);
    }

    @Test
    public void listenAnswersWhenTheSongChanges() throws Exception {
        call("cmd=ls&category=title&count=9&offset=0&album=20");
        call("cmd=play&id=3");
        int listening = listening();
        // Procedure 10 returns the id to poll with procedure 11; waiting until numListening rises
        // makes sure the listener is registered before the clock moves.
        int id = new Xdr(client.call(10, new Xdr().putString("cmd=listen").toBytes())).getInt();
        MicroServerClient.await(() -> listening() == listening + 1);
        Xdr chunk = new Xdr(client.call(11, new Xdr().putInt(id).toBytes()));
        assertEquals(0, chunk.getInt());
        assertEquals(0, chunk.getInt()); // not the last chunk: no answer yet

        // Brook ends after 60 s and Aria, the next track, starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        byte[] body = null;
        // Polling repeats every 10 ms until a chunk's second int is 1, whose opaque is the body;
        // after 10 s of wall time the test fails.
        for (long until = System.currentTimeMillis() + 10000; body == null; Thread.sleep(10)) {
            chunk = new Xdr(client.call(11, new Xdr().putInt(id).toBytes()));
            chunk.getInt();
            if (chunk.getInt() == 1) {
                body = chunk.getOpaque();
            } else if (System.currentTimeMillis() > until) {
                throw new AssertionError("listen did not answer");
            }
        }
        check(new UjbcDataSet(body), "listen", "SongMetadata.TitleID=5", "SongMetadata.TitleName=Aria");
    }

    @Test
    public void playStateIsReadBackByANewMusicPlayer() throws Exception {
        call("cmd=ls&category=title&count=9&offset=0&album=20");
        call("cmd=play&id=5");
        call("cmd=setpos&pos=42");
        call("cmd=pause");

        // A new MusicPlayer, not the singleton, reads the state saved after the pause: Aria at 42
        // s.
        MusicPlayer again = new MusicPlayer();
        again.initialize(RuntimeEnvironment.getApplication().getContentResolver());
        check(new UjbcDataSet(again.processCommand("cmd=metadata&title=current")), "metadata_current",
                "SongMetadata.TitleID=5", "SongMetadata.CurrentPlaybackTime=42");
        // The saved album list is the list again.
        assertEquals("6", new UjbcDataSet(again.processCommand("cmd=metadata&title=next"))
                .get("SongMetadata.TitleID"));
    }

    @Test
    public void savedListThatSelectsNoSongIsEmptyAndSkipIsOutOfIndex() throws Exception {
        MusicPlayer again = new MusicPlayer();
        File saved = new File(again.getStoragePath());
        // The parent directory is created first, since FileWriter does not create directories.
        saved.getParentFile().mkdir();
        try (FileWriter w = new FileWriter(saved)) {
            w.write("-1,-1,99,-1,-1,5,42"); // album 99 has no songs
        }
        again.initialize(RuntimeEnvironment.getApplication().getContentResolver());
        // With no song selected, skiptonext answers 9 and the current title reads as 0.
        check(new UjbcDataSet(again.processCommand("cmd=skiptonext")), "skiptonext",
                "PlayerControl.ResponseCode=9");
        check(new UjbcDataSet(again.processCommand("cmd=metadata&title=current")), "metadata_current",
                "SongMetadata.TitleID=0");
    }

    private static int listening() {
        try {
            // numListening is private, so it is read by reflection from the singleton; a
            // reflection failure becomes an AssertionError that fails the test.
            Field f = MusicPlayer.class.getDeclaredField("numListening");
            f.setAccessible(true);
            return f.getInt(MusicPlayer.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
