package com.dalvavan.player.component;

/**
 * Context of one call from a script into a component: it gives the arguments, takes the result
 * and resolves URLs against the calling application.
 */
public interface CallContext {

	/**
	 * Reads the call's arguments. Each entry must hold one of Component.TYPE_INTEGER,
	 * TYPE_STRING, TYPE_BOOLEAN or TYPE_REFERENCE on entry, and is replaced by the argument value
	 * (Integer, String, Boolean or InterfaceReference), entry 0 being the first argument.
	 * Returns false if the arguments could not be read.
	 */
	public boolean getParameters(Object[] typesInValuesOut);

	/**
	 * Sets the call's result: an Integer, String, Boolean or InterfaceReference.
	 */
	public void setReturnValue(Object value);

	/**
	 * Aborts the calling script.
	 */
	public void signalUJMLException();

	/**
	 * Resolves a URL relative to the calling application's URL.
	 */
	public String urlFromRelativeReference(String relativeUrl);
}
