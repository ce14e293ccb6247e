/*
 * Immutable result of one named command: a return code, an optional status code and optional
 * playback info. toXmlString turns it into a fixed return/cmd XML shape. A null status or null
 * play info leaves out that element, so callers choose the shape by which constructor they use.
 */
package dalvavan.library.tts;

public final class CmdResponse
{
	private final String mName;
	private final int mRetCode;
	/**
	 * Null when built without a status code, which makes toXmlString omit the status element.
	 */
	private final Integer mStatusCode;
	private final PlayInfo mPlayInfo;
	
	public CmdResponse(String name, int retCode)
	{
		this(name, retCode, null, null);
	}
	
	public CmdResponse(String name, int retCode, int statusCode)
	{
		this(name, retCode, Integer.valueOf(statusCode), null);
	}
	
	public CmdResponse(String name, int retCode, int statusCode, PlayInfo playInfo)
	{
		this(name, retCode, Integer.valueOf(statusCode), playInfo);
	}

	/**
	 * Every public constructor lands here. The boxed Integer lets null mean "no status" while the
	 * public overloads take a plain int.
	 */
	private CmdResponse(String name, int retCode, Integer statusCode, PlayInfo playInfo)
	{
		mName = name;
		mRetCode = retCode;
		mStatusCode = statusCode;
		mPlayInfo = playInfo;
	}

	public CmdResponse(String name, int retCode, PlayInfo playInfo)
	{
		this(name, retCode, null, playInfo);
	}

	public String getName()
	{
		return mName;
	}
	
	public PlayInfo getPlayInfo()
	{
		return mPlayInfo;
	}
	
	public int getRetCode()
	{
		return mRetCode;
	}
	
	public Integer getStatusCode()
	{
		return mStatusCode;
	}
	
	/**
	 * Example: name "play", retCode 0, no status and no play info give
	 * <return><cmd><name>play</name><retcode>0</retcode></cmd></return>.
	 */
	public String toXmlString()
	{
		StringBuilder s = new StringBuilder();
		s.append("<return>");
		s.append("<cmd>");
		s.append("<name>").append(mName).append("</name>");
		s.append("<retcode>").append(mRetCode).append("</retcode>");
		if (mStatusCode != null)
		{
			s.append("<status>").append(mStatusCode.intValue()).append("</status>");
		}
		if (mPlayInfo != null)
		{
			s.append(mPlayInfo.toXmlString());
		}
		s.append("</cmd>");
		s.append("</return>");
		return s.toString();
	}
}
