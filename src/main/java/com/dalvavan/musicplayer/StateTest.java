/*
 * Unit tests for Logic, the playback state, where the test class itself is the MediaProvider that
 * Logic is built with. Its log methods print to standard output, getStoragePath points at a file
 * under the system temp directory, and selectTitles returns a fake list whose last five entries
 * encode the sort criteria Logic passed in. setUp deletes that file before making a new Logic, so
 * each test starts from defaults. writeData and readData let tests plant or inspect the saved
 * line, which holds five criteria, a title id and a position, separated by commas.
 */
package com.dalvavan.musicplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * 再生状態の単体テスト.
 * 
 */
public class StateTest extends TestCase implements MediaProvider {

	/**
	 * Passed as the last criterion (oAll), this makes selectTitles return an empty list; test data
	 * uses it as the first saved field.
	 */
	private final static long EMPTY_LIST = 777;

	private Logic state;
	/**
	 * When true, selectTitles returns an empty list whatever criteria it gets.
	 */
	private boolean hasEmpty = false;
	

	@Override
    public void d(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	@Override
    public void v(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	@Override
    public void w(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	@Override
    public void e(String tag, String msg) {
		System.out.println(tag + ": " + msg);
	}

	@Override
	public String getStoragePath() {
		// Logic loads from and saves to this path, and setUp deletes it before each test.
		return System.getProperty("java.io.tmpdir") + "/uie_musicplayer/playinfo.dat";
	}

	public String readData() throws IOException {
		File  file = new File(getStoragePath());
		FileReader    reader   = new FileReader(file);
		BufferedReader buffer  = new BufferedReader(reader);
		// Only the first line is returned, because a save writes one comma separated line.
		String str = buffer.readLine();
		buffer.close();
		return str;
	}

	@Override
    public Long[] selectTitles(int order, int dir,
            long oPArtr, long oPArt, long oAlb,
            long oGen, long oAll) {
		if(oAll == EMPTY_LIST || hasEmpty)
			return new Long[] {};
		// Each criterion is offset by 1000, so 1005 at index 3 means oPArtr was 5 and 999 means it
		// was -1.
		return new Long[] { 1001L, 1002L, 1003L, 1000L + oPArtr,
                1000L + oPArt, 1000L + oAlb, 1000L + oGen, 1000L + oAll };
	}


	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// テストの最初に再生位置情報を削除する.
		new File(getStoragePath()).delete();

		// The file was just deleted, so this Logic starts from defaults.
		this.state = new Logic(this);
	}

	/**
	 *  初期設定のテスト.
	 */
	public void testInitial() {
		// The 999 entries are 1000 + (-1), matching the -1 criteria that testSave shows are saved
		// by default.
		assertTrue(Arrays.equals(state.getNowSongsList(),
                new Long[] { 1001L, 1002L, 1003L, 999L, 999L, 999L, 999L, 999L }));
	}

	/**
	 *  load, saveのテスト.
	 */
	public void testLoad() throws IOException {
		writeData("1,2,3,4,5,1002,100");
		Logic state = new Logic(this);
		// From "1,2,3,4,5", the list ends 1005,1003,1002,1004,1001, so saved fields 1 to 5 map to
		// oAll, oAlb, oPArt, oGen and oPArtr.
		assertTrue(
                Arrays.equals(state.getNowSongsList(),
                        new Long[] { 1001L, 1002L, 1003L, 1005L,
				1003L, 1002L, 1004L, 1001L }));
		assertEquals(1002L, state.getCurrentTitleId());
		assertEquals(100,   state.getCurrentPosition());

		state = new Logic(this);
		state.setCurrentPosition(100);
		writeData("hogehoge");
		assertTrue(Arrays.equals(state.getNowSongsList(),
                new Long[] { 1001L, 1002L, 1003L, 999L, 999L, 999L, 999L, 999L }));
		assertEquals(1001L, state.getCurrentTitleId());
		assertEquals(0,     state.getCurrentPosition());

		// Title 999 is not in the loaded list, so the current title falls back to the first entry,
		// 1001, and the position resets to 0.
		writeData("1,2,3,4,5,999,100");
		state = new Logic(this);
		assertTrue(
                Arrays.equals(state.getNowSongsList(),
                        new Long[] { 1001L, 1002L, 1003L, 1005L,
				1003L, 1002L, 1004L, 1001L }));
		assertEquals(1001L, state.getCurrentTitleId());
		assertEquals(0,     state.getCurrentPosition());

		// 候補リストが空の場合.
		writeData("777,2,3,4,5,999,100");
		// The first saved field is oAll, and 777 equals EMPTY_LIST, so the list is empty and both
		// title id and index are 0.
		state = new Logic(this);
		assertEquals(0, state.getNowSongsList().length);
		assertEquals(0L, state.getCurrentTitleId());
		assertEquals(0, state.getSongIndex());

		// 候補リストが空の場合.
		hasEmpty = true;
		state = new Logic(this);
		assertEquals(0, state.getNowSongsList().length);
		assertEquals(0L, state.getCurrentTitleId());
		assertEquals(0, state.getSongIndex());
		assertEquals(0, state.getCurrentPosition());
		hasEmpty = false;
	}

	/**
	 * 再生モードのテスト.
	 */
	public void testPlayMode() {
		// 繰り返し無し、シャッフル無し.
		state.setPlayMode("off", "off");
		assertEquals("off", state.repeatString());
		assertEquals("off", state.shuffleString());

		// リスト全曲繰り返し、シャッフルあり.
		state.setPlayMode("all", "on");
		assertEquals("all", state.repeatString());
		assertEquals("on", state.shuffleString());

		// 一曲繰り返し、シャッフル無効.
		state.setPlayMode("one", "off");
		assertEquals("one", state.repeatString());
		assertEquals("off", state.shuffleString());
	}

	/**
	 * 先行の候補リストのテスト.
	 */
	public void testPreSongList() {
		Long[] list = new Long[] { 10L, 20L, 30L, 40L, 50L };
		state.setPreSongsList(list);
		assertTrue(state.existsPreSongs());

		// 先行リストを有効にする.
		state.activateSongList(40L);
		assertFalse(state.existsPreSongs());

		// Index 3 is where 40 sits in the activated list.
		assertEquals(3, state.getSongIndex());
		assertTrue(Arrays.equals(new Long[] { 10L, 20L, 30L, 40L, 50L },
                state.getNowSongsList()));
		assertTrue(Arrays.equals(new Integer[] { 0, 1, 2, 3, 4 },
                state.getPlayOrderList()));

		state.setCurrentTitleId(30L);
		assertEquals(2, state.getSongIndex());
	}

	/**
	 * 再生位置情報保存のテスト.
	 */
	public void testSave() throws IOException {
		// 初期値をテスト.
		state.save();
		// The defaults are five -1 criteria, the first title 1001 and position 0.
		assertEquals("-1,-1,-1,-1,-1,1001,0", readData());

		// 再生位置を変更.
		state.setCurrentPosition(123);

		// 同一候補リストにおける並び替え順序を変更.
		state.setCriterion(1L, 2L, 3L, 4L, 5L);

		// 保存.
		state.save();
		// setCriterion takes oPArtr, oPArt, oAlb, oGen, oAll in that order, so 1,2,3,4,5 is saved
		// in field order oAll, oAlb, oPArt, oGen, oPArtr as 5,3,2,4,1.
		assertEquals("5,3,2,4,1,1001,123", readData());
	}

	/**
	 * リストの並び替え条件を指定するテスト.
	 */
	public void testSetCriterium() {
		state.setCriterion(101L, 102L, 103L, 104L, 105L);
		state.save();
		// A fresh Logic reads the saved criteria, so each of 101 to 105 shows up offset by 1000 in
		// its own position.
		assertTrue(Arrays.equals(
						new Logic(this).getNowSongsList(),
						new Long[] { 1001L, 1002L, 1003L, 1101L,
                                1102L, 1103L, 1104L, 1105L }));
	}

	/**
	 * シャッフル時のテスト.
	 */
	public void testShuffle() {
		int[] list = new int[5];

		// シャッフル無しの場合.
		state.setPlayMode("off", "off");
		for(int i = 0; i < list.length; ++i) {
			list[i] = state.getNowPlayingNo();
			// Each step moves to the index Logic picks next, so the recorded numbers show the play
			// order.
			state.setSongIndex(state.getNextSongIndex());
		}
		assertTrue(Arrays.equals(new int[] { 0, 1, 2, 3, 4 }, list));

		// シャッフルありの場合.
		state.setSongIndex(0);
		state.setPlayMode("off", "on");
		for(int i = 0; i < list.length; ++i) {
			list[i] = state.getNowPlayingNo();
			state.setSongIndex(state.getNextSongIndex());
		}
		assertFalse(Arrays.equals(new int[] { 0, 1, 2, 3, 4 }, list));

		// 再びシャッフル無しに戻す.
		state.setSongIndex(0);
		state.setPlayMode("off", "off");
		for(int i = 0; i < list.length; ++i) {
			list[i] = state.getNowPlayingNo();
			state.setSongIndex(state.getNextSongIndex());
		}
		assertTrue(Arrays.equals(new int[] { 0, 1, 2, 3, 4 }, list));
	}

	/**
	 * 次に再生する曲位置を取得するテスト.
	 */
	public void testSuccessorIndex() {
		// 先頭の曲のインデックス.
		state.setSongIndex(0);

		state.setPlayMode("off", "off");
		// The default list has eight titles, so index 0 is the first and index 7 is the last.
		assertEquals( 1 , state.successorIndex());

		state.setPlayMode("all", "off");
		assertEquals( 1 , state.successorIndex());

		state.setPlayMode("one", "off");
		assertEquals( 0 , state.successorIndex());

		// 8曲目(最後尾).
		state.setSongIndex(7);

		state.setPlayMode("off", "off");
		// With repeat "off" there is no title after the last one, and -1 is returned.
		assertEquals(-1 , state.successorIndex());

		state.setPlayMode("all", "off");
		// Repeat "all" wraps around from the last index back to 0.
		assertEquals( 0 , state.successorIndex());

		state.setPlayMode("one", "off");
		assertEquals( 7 , state.successorIndex());
	}

	
	public void writeData(String str) throws IOException {
		File  file = new File(getStoragePath());
		// This creates the temp subdirectory when it is missing; setUp removes only the file, not
		// the directory.
		file.getParentFile().mkdir();
		// Append is false, so each call replaces the saved line rather than adding to it.
		FileWriter     writer = new FileWriter(file, false);
		BufferedWriter buffer = new BufferedWriter(writer);
		buffer.write(str);
		buffer.close();	
	}
	
	
}
