/*
 * Single worker thread that sends text commands to an AudioLibraryImpl one at a time and hands
 * back their replies by request id. Callers enqueue with put. run drains the queue every 500 ms
 * through execCommand, which waits out library state 110, calls processCommand outside any lock
 * and stores the reply in mResponseTable, where getResponse collects it once. The mQueue monitor
 * guards the queue, executingCommandPlate and lastCommand, and the library's state callback takes
 * the same lock to queue a stop and a play. On entry a STOP flushes pending work, cancel drops
 * queued or running requests, and kill enqueues a marker that ends run.
 */
package com.dalvavan.microserver;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import dalvavan.library.audio.AudioLibraryImpl;
import dalvavan.library.audio.StreamInfo;

class StreamingControlThread extends Thread {

	private static final String LOGTAG = "MicroServer";

	/**
	 * Queue poll period: a command put while the thread sleeps waits up to this long before it is
	 * taken.
	 */
	private static final int MONITORING_QUEUE_TIME_MS = 500;

	private static final int MONITORING_AL_TIME_MS = 100;

	/**
	 * After this long in state 110 the wait logs on every poll but keeps waiting until the state
	 * changes or the thread is interrupted.
	 */
	private static final int WAIT_MONITORING_AL_TIME_MS = 60000;

	/**
	 * Marker command that ends the thread when dequeued; it is matched ignoring case, and putCore
	 * keeps it when an idle STOP flushes the queue.
	 */
	private static final String KILL_THREAD = "killThread";

	private AudioLibraryImpl mAudioLibraryImpl;

	private LinkedList<AudioLibraryCommand> mQueue = new LinkedList<AudioLibraryCommand>();

	/**
	 * Replies keyed by request id; an entry is removed when getResponse returns it or when cancel
	 * drops the request.
	 */
	private Hashtable<Integer, String> mResponseTable = new Hashtable<Integer, String>();

	/**
	 * Command taken off the queue and not yet finished, or null when idle; putCore reads it to
	 * decide how a STOP is queued, and cancel reads it to flag a running request.
	 */
	private AudioLibraryCommand executingCommandPlate = null;

	/**
	 * Last PLAY, STOP or PAUSE taken off the queue; the state listener recovers playback only when
	 * this is PLAY.
	 */
	private AudioLibraryCommand lastCommand = null;

	/**
	 * Set by cancel when the running command matches; it suppresses both the reply and a PLAY
	 * retry, and is cleared after each command.
	 */
	private boolean canceledCommand = false;

	private AudioLibraryStateListener alListener;

	// コマンド文字列が引数を伴う場合は、コマンド文字列の冒頭を指定する
	public static final String command_GET_VERSION = "GetVersion";
	public static final String command_ADDTOPLAYLIST = "addToPlaylist";
	public static final String command_RESET_PLAYLIST = "resetPlaylist";
	public static final String command_PLAY = "Play";
	public static final String command_STOP = "Stop";
	public static final String command_PAUSE = "Pause";
	public static final String command_GET_METADATA = "getMetadata";

	public static final String successResponse_GET_VERSION = "<return><cmd><cmdname>getversion</cmdname><retcode>1</retcode><data></data></cmd></return>";
	public static final String successResponse_ADDTOPLAYLIST = "<streaminfos><playlist><streaminfo><provideRid>0</providerid><id>0</id><length>0</length><pos>0</pos><statuscode>0</statuscode><streamindex>0</streamindex><streams><streamdata><url>http://203.0.113.10:8001/lf</url><streamtypeinfo><format>mp3</format><bitrate>0</bitrate><bitdepth>0</bitdepth><codingtype>0</codingtype></streamtypeinfo></streamdata></streams></streaminfo></playlist></streaminfos><return><cmd><cmdname>addToPlaylist</cmdname><retcode>0</retcode><data></data></cmd></return>";
	public static final String successResponse_RESET_PLAYLIST = "<return><cmd><cmdname>resetPlaylist</cmdname><retcode>0</retcode><data></data></cmd></return>";
	/**
	 * execCommand compares replies with this, ignoring case, to decide on a PLAY retry; it also
	 * stores this as the reply for a PLAY skipped because playback is already running.
	 */
	public static final String successResponse_PLAY = "<return><cmd><cmdname>play</cmdname><retcode>0</retcode><data></data></cmd></return>";
	public static final String successResponse_STOP = "<return><cmd><cmdname>stop</cmdname><retcode>0</retcode><data><streaminfo><providerid>0</providerid><id>0</id><length>0</length><pos>0</pos><statuscode>0</statuscode><streamindex>0</streamindex><streams><streamdata><url>http://203.0.113.10:8001/lf</url><streamtypeinfo><format>mp3</format><bitrate>0</bitrate><bitdepth>0</bitdepth><codingtype>0</codingtype></streamtypeinfo></streamdata></streams></streaminfo></data></cmd></return>";
	public static final String successResponse_PAUSE = "<return><cmd><cmdname>pause</cmdname><retcode>0</retcode><data></data></cmd></return>";
	public static final String successResponse_GET_METADATA = "<return><cmd><cmdname>getMetadata</cmdname><retcode>0</retcode><metadata><title></title><artist></artist></metadata></cmd></return>";
	public static final String successResponse_UNKNOWN = "<return><cmd><cmdname>unknown</cmdname><retcode>1</retcode><data></data></cmd></return>";

	/**
	 * Registers the state listener at once, so callbacks can arrive even before start(); they
	 * touch the queue only under its lock.
	 */
	public StreamingControlThread(AudioLibraryImpl al) {
		mAudioLibraryImpl = al;
		alListener = new AudioLibraryStateListener();
		mAudioLibraryImpl.setOnStateChangedListener(alListener);
	}

	private class AudioLibraryCommand {
		private static final int GET_VERSION = 0;
		private static final int ADD_TO_PLAYLIST = 1;
		private static final int RESET_PLAYLIST = 2;
		private static final int PLAY = 3;
		private static final int STOP = 4;
		private static final int PAUSE = 5;
		private static final int GET_METADATA = 6;
		private static final int UNKNOWN = -1;

		private RequestId mRequestId;
		private String mCommand;
		private int mIndex;
		private boolean mIsPlayCtrlCommand;

		public AudioLibraryCommand(RequestId requestId, String command) {
			mRequestId = requestId;
			mCommand = command;
			mIsPlayCtrlCommand = false;
			// Only addToPlaylist is matched by a case-sensitive prefix, so it may carry arguments;
			// every other command must equal the whole string, ignoring case. For example
			// 'addToPlaylist x' gives ADD_TO_PLAYLIST and 'play' gives PLAY, while 'Play x' and
			// 'AddToPlaylist x' both give UNKNOWN.
			if (mCommand.compareToIgnoreCase(command_GET_VERSION) == 0) {
				mIndex = GET_VERSION;
			} else if (mCommand.startsWith(command_ADDTOPLAYLIST)) {
				mIndex = ADD_TO_PLAYLIST;
			} else if (mCommand.compareToIgnoreCase(command_RESET_PLAYLIST) == 0) {
				mIndex = RESET_PLAYLIST;
			} else if (mCommand.compareToIgnoreCase(command_PLAY) == 0) {
				mIndex = PLAY;
				mIsPlayCtrlCommand = true;
			} else if (mCommand.compareToIgnoreCase(command_STOP) == 0) {
				mIndex = STOP;
				mIsPlayCtrlCommand = true;
			} else if (mCommand.compareToIgnoreCase(command_PAUSE) == 0) {
				mIndex = PAUSE;
				mIsPlayCtrlCommand = true;
			} else if (mCommand.compareToIgnoreCase(command_GET_METADATA) == 0) {
				mIndex = GET_METADATA;
			} else {
				mIndex = UNKNOWN;
			}
		}

		public int getIndex() {
			return mIndex;
		}

		public String getCommand() {
			return mCommand;
		}

		public RequestId getRequestId() {
			return mRequestId;
		}

		public boolean isPlayCtrlCommand() {
			return mIsPlayCtrlCommand;
		}
	}

	private class AudioLibraryStateListener implements
			AudioLibraryImpl.StateChangeListener {
		@Override
		public void onStateChanged(int status, int stopReason) {
			// Holds the queue lock so that reading lastCommand and queueing the recovery pair
			// happen atomically with respect to execCommand and putCore; putCore re-enters this
			// same monitor.
			synchronized (mQueue) {
				ARPLog.put(LOGTAG, "onStateChanged(): state=" + status
						+ ", stopReason=" + stopReason);
				// 再生中状態にもかかわらず, stop コマンドによるものでも, Server によるストリーミングの場合,
				// にも関わらず, AL が WAITING_TO_STOPPABLE を経由せずに stop に入った場合.
				// ここでの対応としては lastCommand を記憶しておいて, STOP に入った時に play コマンドを投入する.
				// 300: STOP. Disabling (500) keeps the reason of the last play, but is no stop to
				// recover from.
				if (lastCommand != null
						&& lastCommand.getIndex() == AudioLibraryCommand.PLAY
						&& status == 300) {
					// FIXME: 前回の Stop は Client command の場合 & Server command + Erroneous Terminated の場合
					if (stopReason == 104
							|| stopReason == 0) {
						ARPLog.put(LOGTAG, "AL_ST_CHG : do stop");
						// Worked case: lastCommand is PLAY, state 300 arrives with reason 0 and
						// nothing is running. The stop flushes the queue, keeping any kill marker,
						// and the play follows it, so this pair runs next. Neither command carries
						// a request id, so no reply is stored for either.
						putCore(null, "stop");
						ARPLog.put(LOGTAG, "AL_ST_CHG : do play");
						putCore(null, "play");
					}
				}
			}
		}
	}

	/**
	 * Ends when interrupted during the sleep, or when execCommand returns -1 after dequeuing the
	 * kill marker.
	 */
	@Override
	public void run() {
		ARPLog.put(LOGTAG, "STRM_CTL_THRD : Start monitoring the queue...");

		while (true) {
			try {
				sleep(MONITORING_QUEUE_TIME_MS);
			} catch (InterruptedException e) {
				ARPLog
						.put(LOGTAG,
								"STRM_CTL_THRD : InterruptedException occurs. The thread stops.");
				break;
			}

			if (execCommand() < 0) {
				break;
			}
		}
		ARPLog.put(LOGTAG, "STRM_CTL_THRD : Stop the thread.");
	}

	/**
	 * Polls every 100 ms while the library reports 110, so a command is not sent while the library
	 * is still moving to a stoppable state.
	 */
	private void waitForAudioLibrarylAvailable() {
		StreamInfo sinfo = new StreamInfo();
		int st = -1;
		long tm = System.currentTimeMillis()
				+ WAIT_MONITORING_AL_TIME_MS;
		while (true) {
			st = mAudioLibraryImpl.getStatus(sinfo);
			// 110: 停止可能状態待ち
			if (st != 110) {
				break;
			}
			if (tm < System.currentTimeMillis()) {
				ARPLog
						.put(
								LOGTAG,
								"WT_FOR_ALAVL : wait too much time ("
										+ String
												.valueOf(WAIT_MONITORING_AL_TIME_MS)
										+ ") ! AL State :" + String.valueOf(st));
			}
			try {
				sleep(MONITORING_AL_TIME_MS);
			} catch (InterruptedException e) {
				ARPLog
						.put(
								LOGTAG,
								"WT_FOR_ALAVL : Failure to wait a change to stoppable state due to a sudden interrupt. AL State :"
										+ String.valueOf(st));
				// Restores the interrupt flag so that run's next sleep throws at once, and the
				// thread ends after the current drain.
				Thread.currentThread().interrupt();
				break;
			}

		}
	}

	/**
	 * Drains the queue one command at a time until it is empty, a kill marker is taken, or a
	 * failed PLAY is requeued for the next poll; it returns -1 only for the kill marker.
	 */
	private int execCommand() {
		int result = 0;
	L_execCommand:
		while (true) {
			AudioLibraryCommand cmd = null;
			// Audio Library の単独処理.
			synchronized (mQueue) {
				if (mQueue.isEmpty()) {
					break L_execCommand;
				}

				cmd = mQueue.poll();
				if (cmd.getCommand().compareToIgnoreCase(KILL_THREAD) == 0) {
					ARPLog.put(LOGTAG, "STRM_CTL_THRD : kill thread.");
					result = -1;
					break L_execCommand;
				}

				// Recorded under the lock so that putCore and cancel can see which command is in
				// flight during the unlocked library call.
				executingCommandPlate = cmd;
				if (cmd.isPlayCtrlCommand()) {
					lastCommand = cmd;
				}
			}

			// 再生中(100)に Play コマンドを検知した場合は無視.
			StreamInfo streamInfo = new StreamInfo();
			// A PLAY during status 100 is not sent, which avoids a double play, but its caller
			// still gets the PLAY success reply.
			if (mAudioLibraryImpl.getStatus(streamInfo) == 100
					&& cmd.getIndex() == AudioLibraryCommand.PLAY) {
				ARPLog
						.put(LOGTAG,
								"STRM_CTL_THRD : Detect PLAY command in PLAY Status. Ignore the command.");

				if (cmd.getRequestId() != null) {
					synchronized (mResponseTable) {
						mResponseTable.put(cmd.getRequestId().id,
								successResponse_PLAY);
					}
				}
				synchronized (mQueue) {
					executingCommandPlate = null;
				}
				continue L_execCommand;
			}

			waitForAudioLibrarylAvailable();
			ARPLog.put(LOGTAG, "STRM_CTL_THRD : Exec " + cmd.getCommand());
			// Called outside the queue lock so that put and cancel do not block while the library
			// works.
			String resp = mAudioLibraryImpl.processCommand(null, null, cmd
					.getCommand());
			ARPLog.put(LOGTAG, "STRM_CTL_THRD : Resp " + resp);

			synchronized (mQueue) {
				executingCommandPlate = null;
				// PLAY コマンドの応答がエラーとなった場合.
				if ((mQueue.isEmpty())
						// 現在のコマンドかつ 再生コマンド
						// && successful ではない && キャンセルされていない ->
						// リトライ.
						&& cmd.getIndex() == AudioLibraryCommand.PLAY
						&& resp
								.compareToIgnoreCase(successResponse_PLAY) != 0
						&& !canceledCommand) {
					// A retry happens only when nothing else is queued. A PLAY with a non-success
					// reply and an empty queue is requeued and sent again after the next 500 ms
					// sleep. The same PLAY with a STOP already queued stores its reply and moves
					// on. No reply is stored while retrying, so the caller keeps polling.
					mQueue.offer(cmd);
					break L_execCommand;
				}
			}

			// Requests without an id, such as the listener's recovery commands, never get a reply;
			// a null reply is stored as an empty string, so getResponse can still tell it apart
			// from not ready.
			if (cmd.getRequestId() != null && !canceledCommand) {
				ARPLog.put(LOGTAG, "execCommand(): putResponse requestId="
						+ cmd.getRequestId().id + " resp=" + resp);
				synchronized (mResponseTable) {
					mResponseTable.put(cmd.getRequestId().id,
							resp != null ? resp : "");
				}
			}

			// Cleared here so that a cancel affects only the command that was running when the
			// cancel arrived.
			canceledCommand = false;			
		}

		return result;
	}

	/**
	 * Non-STOP commands are appended. A STOP with nothing running flushes the queue, re-adds a
	 * queued kill marker, and is then appended, so it runs next. For example, queue [addToPlaylist
	 * #5, play #6] plus STOP #7 becomes [STOP #7], and #5 and #6 never get replies. A STOP that
	 * arrives while another STOP is running clears the queue and is itself dropped; otherwise it
	 * is appended behind the running command.
	 */
	private void putCore(RequestId requestId, String commandLine) {
		synchronized (mQueue) {
			AudioLibraryCommand newCommand = new AudioLibraryCommand(requestId,
					commandLine);

			if (newCommand.getIndex() != AudioLibraryCommand.STOP) {
				mQueue.offer(newCommand);
			} else {
				if (executingCommandPlate == null) {
					// 再生中のコマンドなし.

					// キューの中のコマンドを再生制御系の直後に実行するのはそれ程の問題はないと考えキューの中のコマンドをクリア.
					if (!mQueue.isEmpty()) {
						// 現在のコマンドが STOP だとキューに長時間滞留するコマンドがあるときにそれをクリアしないといけない.
						// 但し, PAUSE(a) -> PLAY(b) -> IPAUSE(a) -> PAUSE(b) ->
						// STOP のようなシーケンスで情報が混乱する可能性有り.
						boolean killQueued = false;
						for (AudioLibraryCommand queued : mQueue) {
							if (queued.getCommand().compareToIgnoreCase(KILL_THREAD) == 0) {
								killQueued = true;
							}
						}
						mQueue.clear();
						if (killQueued) {
							mQueue.offer(new AudioLibraryCommand(null, KILL_THREAD));
						}
					}

					mQueue.offer(newCommand);
				} else {
					// 再生中のコマンドあり.
					// 再生中である STOP について STOP を入れない.
					// Play -> Stop -> Stop. は double play を避けなければならないので pause が発生したものと同一視する.
					// Play -> Stop(Play) -> Stop(Play) -> Play とした場合は Play からキューに Enqueue されるまでに
					// 短時間の処理の間のみ double Play を避けなければならないことを加味する
					if (executingCommandPlate.getIndex() == AudioLibraryCommand.STOP) {// 再生中.

 						if (!mQueue.isEmpty()) {
							mQueue.clear();//前に登録されたコマンドをクリア
						}

						// FIXME: 本来ならばここでは何もすべきではないかも. もしくはエラー.
					} else {
						// 間に合うなら. いまのコマンドが再生コマンドだった場合あり.
						mQueue.offer(newCommand);
					}
				}
			}
		}
	}

	public void put(RequestId requestId, String command) {
		putCore(requestId, command);
	}

	/**
	 * Returns null until the reply is stored; each reply is handed out once, so a second call for
	 * the same id returns null.
	 */
	public String getResponse(RequestId requestId) {
		String response = null;
		synchronized (mResponseTable) {
			response = mResponseTable.get(requestId.id);
			if (response != null) {
				mResponseTable.remove(requestId.id);
			}
		}
		ARPLog.put(LOGTAG, "getResponse(): requestId=" + requestId.id +
				" response=" + response);
		return response;
	}

	/**
	 * Removes only the first queued command with this id; if the running command has the id, it is
	 * flagged instead, and any reply already stored is discarded.
	 */
	public void cancel(RequestId requestId) {
		synchronized (mQueue) {
			for (Iterator<AudioLibraryCommand> itr = mQueue.iterator(); itr
					.hasNext();) {
				AudioLibraryCommand cmd = itr.next();
				if (cmd.getRequestId() != null
						&& cmd.getRequestId().id == requestId.id) {
					itr.remove();
					break;
				}
			}

			if (executingCommandPlate != null
					&& executingCommandPlate.getRequestId() != null
					&& executingCommandPlate.getRequestId().id == requestId.id) {//::to do コマンドを実行中の処理
				canceledCommand = true;
			}
		}

		synchronized (mResponseTable) {
			mResponseTable.remove(requestId.id);
		}
	}

	/**
	 * The marker is processed in queue order, so commands put before it still run first.
	 */
	public void kill() {
		putCore(null, KILL_THREAD);
	}
}
