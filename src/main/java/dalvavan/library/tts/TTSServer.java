/*
 * Parses query-string commands, runs them against a playlist of text entries and a Player, and
 * wraps each result in a CmdResponse rendered as XML. processCommand(String) splits the string
 * into decoded key/value pairs and takes the cmd pair as the command name. It passes the rest to
 * processCommand(String, Map), which dispatches under this object's lock and refuses work once
 * close has run. Text arrives in numbered fragments through addToPlaylist and is kept in mEntries
 * by id until play hands an entry to the Player. resetPlaylist stops playback before clearing
 * every entry.
 */
package dalvavan.library.tts;

import android.content.Context;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class TTSServer implements Closeable {
	private final TTSEngine mEngine;
	private final Player mPlayer;
	/**
	 * Entries by id; an id stays bound to the total of its first fragment until resetPlaylist
	 * clears the map.
	 */
	private final Map<String, TextEntry> mEntries;
	private boolean mClosed;

	public TTSServer(Context ctx) {
		TTSLog.info("TTSServer.<construct>()");
		
		mEngine = new TTSEngine(ctx);
		mPlayer = new Player(ctx, mEngine);
		mEntries = new HashMap<String, TextEntry>();
		mClosed = false;
	}

	private static String heading(String s) {
		// Shortens strings for logs: a 20-character string becomes its first 13 characters plus
		// "..", while 15 characters or fewer pass unchanged.
		return s.length() >= 16 ? s.substring(0,13) + ".." : s;
	}

	/**
	 * Returns defaultv for null or non-numeric input such as "abc" or "1.5".
	 */
	private static int parseInt(String s, int defaultv) {
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		}
		return defaultv;
	}
	
	private static String[] parseParameter(final String parameterString) {
		// Only a single "=" yields a pair: "a=b=c" splits into three parts and "a=" into one,
		// since split drops trailing empty strings, so both return null.
		final String[] s = parameterString.split("=");
		if (s.length == 2) {
			try {
				// Decoding after the split lets a percent-encoded "=" sit inside a key or value;
				// "+" decodes to a space.
				s[0] = URLDecoder.decode(s[0], "UTF-8");
				s[1] = URLDecoder.decode(s[1], "UTF-8");
				return s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// malformed percent escape; the pair is skipped
			}
		}
		return null;
	}

	private String removeNewlines(final String src) {
		final StringBuilder sb = new StringBuilder();
		
		// Walks by code point so surrogate pairs are copied whole; only LF and CR are dropped,
		// e.g. "a\r\nb" becomes "ab".
		for (int i = 0, len = src.length(); i < len; ) {
			final int c = src.codePointAt(i);
			i += Character.charCount(c);
			if (c != 0x0A && c != 0x0D) {
				sb.appendCodePoint(c);
			}
		}

		return sb.toString();
	}

	public CmdResponse addToPlaylist(String id, String content,
			int offset, int total, boolean removeNewlines) {
		TTSLog.info("TTSServer.addToPlaylist(entryId=" + id + ", " +
				"content=" + heading(content) + ", " +
				"offset=" + offset + ", " +
				"total=" + total + ", " +
				"removeNewLines=" + (removeNewlines ? 1 : 0));
		// The first fragment for an id fixes the total; totals sent with later fragments are
		// ignored.
		TextEntry entry = mEntries.get(id);
		if (entry == null) {
			entry = new TextEntry(id, total);
			mEntries.put(id, entry);
		}

		// A completed entry rejects further fragments with TTS_ERROR_INVALID_ID until
		// resetPlaylist removes it.
		if (entry.getState() != TextEntry.State.TEXT_WAITING) {
			TTSLog.warn("server addToPlaylist: id(" +  id + ") existing and complete");
			return new CmdResponse("addToPlaylist", TTSLibrary.TTS_ERROR_INVALID_ID);
		}
		TTSLog.info("addToPlaylist add text fragment: id = " + id + ", " + offset + "/" + total);
		// TextEntry silently drops an offset outside 0..total-1, yet this still reports
		// TTS_ERROR_NONE.
		entry.addFragmentText(removeNewlines ? removeNewlines(content) : content, offset);
		return new CmdResponse("addToPlaylist", TTSLibrary.TTS_ERROR_NONE);
	}
	
	public void close() {
		TTSLog.info("TTSServer.close()");
		synchronized (this) {
			if (!mClosed) {
				mEngine.close();
				mClosed = true;
			} else {
				TTSLog.error("TTSServer: double close");
			}
		}
	}

	public CmdResponse getPlaybackStatus() {
		TTSLog.info("TTSServer.getPlaybackStatus()");
		// Play info is read even for STOP, where the response omits it; any other status yields
		// null, which the string processCommand turns into a null reply.
		final PlayInfo info = mPlayer.getPlayInfo();
		final Player.Status status = mPlayer.getStatus();
		if (status == Player.Status.PLAY) {
			return new CmdResponse("getPlaybackStatus", TTSLibrary.TTS_ERROR_NONE, TTSLibrary.TTS_STATUS_PLAYING, info);
		} else if (status == Player.Status.PAUSE) {
			return new CmdResponse("getPlaybackStatus", TTSLibrary.TTS_ERROR_NONE, TTSLibrary.TTS_STATUS_PAUSED, info);
		} else if (status == Player.Status.STOP) {
			return new CmdResponse("getPlaybackStatus", TTSLibrary.TTS_ERROR_NONE, TTSLibrary.TTS_STATUS_STPPED);
		} else {
			return null;
		}
	}

	public CmdResponse pause() {
		TTSLog.info("TTSServer.pause()");
		final int ret = mPlayer.pause();
		return new CmdResponse("pause", ret);
	}

	public CmdResponse play(String id) {
		TTSLog.info("TTSServer.play(" + id + ")");
		
		final TextEntry entry = mEntries.get(id);
		if (entry == null) {
			TTSLog.warn("TTSServer play: invalid id");
			return new CmdResponse("play", TTSLibrary.TTS_ERROR_INVALID_ID);
		}
		
		final Player.PlayResult ret = mPlayer.play(entry);
		
		if (ret.retCode != 0) {
			return new CmdResponse("play", ret.retCode);
		}
		
		if (ret.playInfo == null) {
			TTSLog.error("playInfo missing. Player bug?");
			return new CmdResponse("play", TTSLibrary.TTS_ERROR_BUG);
		}

		return new CmdResponse("play", ret.retCode, ret.playInfo);
	}

	public String processCommand(String cmdString) {
		TTSLog.info("TTSServer.processCommand(" + heading(cmdString) + ")");
		TTSLog.debug("cmdString: " + cmdString);

		// A later duplicate key overwrites an earlier one and the last cmd pair wins; malformed
		// pairs are logged and skipped, so "cmd=play&junk&id=7" still plays entry 7.
		final Map<String, String> params = new HashMap<String, String>();
		final String[] splits = cmdString.split("&");
		String cmdName = null;
		
		for (String split : splits) {
			final String[] param = parseParameter(split);
			if (param == null) {
				TTSLog.error("malformed query parameter");
				continue;
			}
			assert param.length == 2;

			if ("cmd".equals(param[0])) {
				cmdName = param[1];
			} else {
				params.put(param[0], param[1]);
			}
		}

		final CmdResponse res;
		if (cmdName == null) {
			res = new CmdResponse("none", TTSLibrary.TTS_ERROR_INVALID_COMMAND);
		} else {
			res = processCommand(cmdName, params);
		}

		// Null when the server is closed or the playback status is unrecognized.
		final String ret = res != null ? res.toXmlString() : null;
		TTSLog.info("process(" + cmdName + ") ret = " + ret);
		return ret;
	}

	public CmdResponse processCommand(
			String cmd, Map<String, String> params) {
		TTSLog.info("TTSServer.processCommand() cmd = " + cmd);
		
		// Serializes commands with each other and with close; mEntries is a plain HashMap.
		synchronized (this) {
			if (mClosed) {
				TTSLog.error("TTSServer already closed");
				return null;
			}
	
			if ("addToPlaylist".equals(cmd)) {
				final String id = params.get("id");
				final String content = params.get("content");
				final String offset = params.get("offset");
				final String total = params.get("total");
				final String remnl = params.get("remove_newlines");
				// Defaults let a one-piece text send only id and content: offset 0, total 1,
				// newline removal off; remove_newlines is true for any non-zero integer.
				final int intOffset = parseInt(offset, 0);
				final int intTotal = parseInt(total, 1);
				final boolean intRemnl = parseInt(remnl, 0) != 0;
	
				if (content == null || id == null) {
					return new CmdResponse("addToPlaylist", TTSLibrary.TTS_ERROR_INVALID_PARAMETER);
				}
				
				return addToPlaylist(id, content, intOffset, intTotal, intRemnl);
			}
	
			if ("resetPlaylist".equals(cmd)) {
				return resetPlaylist();
			}
	
			if ("play".equals(cmd)) {
				final String id = params.get("id");
				if (id == null) {
					return new CmdResponse("play", TTSLibrary.TTS_ERROR_INVALID_PARAMETER);
				}
				return play(id);
			}
	
			if ("resume".equals(cmd)) {
				return resume();
			}
	
			if ("pause".equals(cmd)) {
				return pause();
			}
	
			if ("stop".equals(cmd)) {
				return stop();
			}
	
			if ("getPlaybackStatus".equals(cmd)) {
				return getPlaybackStatus();
			}
			
			TTSLog.error("server process: unknown cmd");
			return new CmdResponse(cmd, TTSLibrary.TTS_ERROR_INVALID_COMMAND);
		}
	}

	public CmdResponse resetPlaylist() {
		TTSLog.info("TTSServer.resetPlaylist()");
		// Playback is stopped before entries are cleared; the result code of stop is discarded
		// here.
		mPlayer.stop();
		mEntries.clear();
		return new CmdResponse("resetPlaylist", TTSLibrary.TTS_ERROR_NONE);
	}

	public CmdResponse resume() {
		TTSLog.info("TTSServer.resume()");
		
		final Player.PlayResult ret = mPlayer.resume();

		if (ret.retCode != 0) {
			return new CmdResponse("resume", ret.retCode);
		}
		
		if (ret.playInfo == null) {
			TTSLog.error("playInfo missing. Player bug?");
			return new CmdResponse("resume", TTSLibrary.TTS_ERROR_BUG);
		}

		return new CmdResponse("resume", ret.retCode, ret.playInfo);
	}

	public CmdResponse stop() {
		TTSLog.info("TTSServer.stop()");
		final int ret = mPlayer.stop();
		return new CmdResponse("stop", ret);
	}

}
