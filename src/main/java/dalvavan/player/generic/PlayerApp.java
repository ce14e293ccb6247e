/*
 * Gathers the platform services the player relies on into one interface, which also takes on the
 * painting context and the string encryption contract it extends. Callers use two name-keyed byte
 * stores: bags and a secure store with its own lock calls. They also use text measurement and
 * layout, properties looked up by string key or numeric id, a text editor that reports back
 * through an EditListener, sound, URL reading, and browser or phone hand-offs.
 */
package dalvavan.player.generic;

import java.io.InputStream;

import dalvavan.player.EditListener;

public interface PlayerApp extends com.dalvavan.player.component.PaintContext, dalvavan.player.generic.EncryptionUtilities {
	
	/**
	 * Takes a char array rather than a String, so callers must convert text first.
	 */
	public abstract void _trace(char[] msg); //for debugging purposes
	
	public abstract byte[] bagLoad(String bagName) throws Exception;                                    //load from bag
	public abstract void bagRemove(String bagName) throws Exception;                                    //remove bag
	public abstract void bagStore(String bagName, byte[] ss) throws Exception; 						      	//store to bag
	 	         
	public abstract void browseTo(String url);                                                          //launches browser

    public abstract int countFittingCharacters(String s, int i3, int j3, int j4, int k4);
    public abstract Thread createWorkerThread();
    public abstract Object decodeContent(String s, byte[] abyte1) throws Exception;
	public abstract void displayError(String fname, Throwable t);

	public abstract String getAccel(int iAction);
	public abstract String getAppProperty(String key);
	public abstract String getAppProperty(final String key, String defValue);
	
	/**
	 * The typed lookups keyed by an int id sit beside getAppProperty, which is keyed by a string;
	 * getIntProperty and getStringProperty complete this set.
	 */
	boolean getBooleanProperty(int id);
	
	/**
	 * The clip comes back as an opaque Object whose only shown use is as the second argument of
	 * setClip.
	 */
	public abstract Object getClip(com.dalvavan.player.component.PaintContext paintcontext);
	public abstract int getDefaultFontSize();
	
	public abstract String getEditorText();
	
	int getFontBaseline(int s, int i, int j);
	public abstract int getHeight();

	int getIntProperty(int id);
    public abstract int getKeyMapValue(String s);
    public abstract int getMultilineTextHeight(String s, int i, int j, int k, int l);
    public abstract int getNthPlayerKey(String s, int n);
    public abstract int getPlayerKeyCount(String s);
    public abstract InputStream getResourceAsStream(String s);

    
    String getStringProperty(int id);
    public abstract int getTextWidth(String s, int i, int j, int k);
    public abstract int getWidth();
    /**
     * Reports its outcome as a boolean and may also throw, so callers must handle both.
     */
    public abstract boolean handleResource(dalvavan.player.RemoteObject remoteobject) throws Exception;
    public abstract void hideEditor();
    public abstract boolean isSupported(int id);
    public abstract int layout(String s, int i, int j, int k, int l, int i1, int j1, java.util.Vector vector);
    
    void notifyStopped();
    
    public abstract void phoneTo(String number);
    public abstract void playSound(dalvavan.player.RemoteObject sound);
    public abstract byte[] readUrl(String url) throws java.io.IOException ;
    public abstract void registerOptionsMenuCommands(Object[] items);

    public abstract void repaintNow(int i, int j, int k, int l);
    public abstract String resolveRelativePath(String s);
    public abstract void setClip(com.dalvavan.player.component.PaintContext paintcontext, Object obj);
    
	public abstract void setFunctionLabels(String[] names);
	/**
	 * Input goes back through the EditListener given here, and hideEditor is the counterpart call.
	 */
	public abstract void showEditor(EditListener editlistener, int i, int j, String defvalue, String absolutelabel, int type, int subtype, boolean multiline);
    
	public abstract byte[] spGet(String name) throws Exception;                                         //loads from secure persistent storage
	public abstract int spGetAvailableSpace();
	/**
	 * Lock and unlock are keyed by a plain string. spPut returns a boolean while spRemove returns
	 * nothing and can only fail by throwing.
	 */
	public abstract boolean spLock(String s);
	public abstract boolean spPut(String name, byte[] val) throws Exception;                            //stores in secure persistent storage
	public abstract void spRemove(String name) throws Exception; 										//removes from secure persistent storage
	public abstract void spUnlock(String s);
	
	public abstract void stopSound(dalvavan.player.RemoteObject sound);
	public abstract String urlEncode(String s);
	
}
