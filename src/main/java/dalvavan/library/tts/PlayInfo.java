/*
 * Immutable snapshot of the entry being played, with a duration and a current position, rendered
 * as the playinfo fragment that CmdResponse places inside its cmd element.
 */
package dalvavan.library.tts;

public final class PlayInfo
{
	private final String mEntryId;
	private final int mDuration;
	private final int mCurrent;
	
	public PlayInfo(String entryId, int duration, int current)
	{
		this.mEntryId = entryId;
		this.mDuration = duration;
		this.mCurrent = current;
	}
	
	public int getCurrent()
	{
		return mCurrent;
	}
	
	public int getDuration()
	{
		return mDuration;
	}
	
	public String getEntryId()
	{
		return mEntryId;
	}

	/**
	 * Example: id "a1", duration 1, current 0 give
	 * <playinfo><id>a1</id><duration>1</duration><current>0</current></playinfo>.
	 */
	public String toXmlString()
	{
		return String.format("<playinfo><id>%s</id><duration>%d</duration><current>%d</current></playinfo>",
				mEntryId, Integer.valueOf(mDuration), Integer.valueOf(mCurrent));
	}
}
