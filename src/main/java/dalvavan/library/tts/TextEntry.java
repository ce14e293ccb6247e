/*
 * Collects the numbered fragments of one text, joins them in offset order once all have arrived,
 * and caches the result; all state access is synchronized on the entry.
 */
package dalvavan.library.tts;

import java.util.HashMap;
import java.util.Map;

final public class TextEntry {

	public enum State {
		TEXT_WAITING,
		TEXT_READY,
	}

	private final String mEntryId;	
	private final int mTotal;
	private State mState;
	private Map<Integer, String> mFragments;
	private String mText;

	public TextEntry(String id, int total) {
		mEntryId = id;
		mTotal = total;
		mState = State.TEXT_WAITING;
		mFragments = new HashMap<Integer, String>();
		mText = null;
	}

	public void addFragmentText(final String frag, final int offset) {
		synchronized (this) {
			if (mState != State.TEXT_WAITING) {
				return;
			}
			if (offset < 0 || offset >= mTotal) {
				return;
			}
			if (mFragments.containsKey(offset)) {
				TTSLog.warn("addFragmentText: " + mEntryId + "#" + offset + " overwritten");
			}
			mFragments.put(offset, frag);
			// Offsets stay in 0..total-1, so a size equal to total means every offset is present:
			// with total 3, fragments at 2, 0, 1 complete it on the third call; a repeated offset
			// replaces text without counting twice.
			if (mFragments.size() == mTotal) {
				mState = State.TEXT_READY;
			}
		}
	}

	public String getEntryId() {
		return mEntryId;
	}

	public State getState() {
		synchronized (this) {
			return mState;
		}
	}

	public String getText() {
		synchronized (this) {
			if (mState != State.TEXT_READY) {
				return null;
			}
			if (mText == null) {
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mTotal; ++i) {
					sb.append(mFragments.get(i));
				}
				// The fragment map is released once joined; later calls return the cached text.
				mFragments = null;
				mText = sb.toString();
			}
			return mText;
		}
	}
	
	public int getTotal() {
		return mTotal;
	}

}
