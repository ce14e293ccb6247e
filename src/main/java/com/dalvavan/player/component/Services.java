package com.dalvavan.player.component;

/**
 * Services the player offers to components: font metrics, repainting, events, resources,
 * instances, calls and extra requests.
 */
public interface Services {

	public int getFontHeight(int fontSize, int fontStyle, int fontFace);
	public int getFontBaseline(int fontSize, int fontStyle, int fontFace);
	public int getTextWidth(String text, int fontSize, int fontStyle, int fontFace);
	public int getMultilineTextHeight(String text, int width, int fontSize, int fontStyle, int fontFace);
	public int countFittingCharacters(String text, int width, int fontSize, int fontStyle, int fontFace);

	public void invalidate(int x, int y, int width, int height);

	/**
	 * Fires an event of the given interface to the script handlers bound to it.
	 */
	public void fireEvent(int ifxId, int eventIndex, Object[] args);

	/**
	 * The image arrives later through Component.imageStatus with the same user data.
	 */
	public void retrieveImage(String url, Object userDefinedData);
	public void cancelImageRetrieval(String url, Object userDefinedData);
	public void releaseImage(Image image);
	public void releaseUrl(String url);

	/**
	 * The bytes arrive later through Component.byteArrayStatus with the same user data.
	 */
	public void retrieveByteArray(String url, Object userDefinedData);
	public void cancelByteArrayRetrieval(String url, Object userDefinedData);
	public void releaseByteArray(ByteArray byteArray);

	public void addRefInstance(Component o);
	public void releaseInstance(Component o);
	public Component createInstance(String format);

	/**
	 * Calls a function of a component interface. The result is typed by one of the
	 * Component.TYPE_* markers, or null for none.
	 */
	public Object call(InterfaceReference component, int index, Object[] params, Object returnTypeObject);

	public int extra(int requestType, Object requestData);
}
