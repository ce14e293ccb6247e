package com.dalvavan.musicplayer;

/**
 * Provider Interface.
 * 
 * @file MediaProvider.java
 *
 */

public interface MediaProvider {
	
	/**
	 * Logic calls these with its tag "UIEMP" and a message string and uses no result from them.
	 */
	public void d(String logtag, String msg);
	public void e(String logtag, String msg);	
	
	public void v(String logtag, String msg);	
	public void w(String logtag, String msg);
	
	/** music logic specific storage path */
	public String getStoragePath();
			
	/**
	 * provides music information
	 *  
	 * @param apireturn_mode
	 * @param sort_type
	 * 
	 * @param playlistID
	 * @param albumID
	 * @param artistID
	 * @param genreID
	 * @param enq_titleIDpos
	 * 
	 * @return songList (Long array of titleIDs)
	 */
	public Long[] selectTitles(int apireturn_mode, int sort_type,
			long playlistID, long albumID, long artistID, long genreID, long enq_titleIDpos);
}
