/*
 * Produces a new AppLinkModule per request, registered under the given path with the shared prefix
 * prepended.
 */
package com.dalvavan.microserver.modules;

public class AppLinkModuleFactory implements IExtensionModuleFactory {
	private String mPath;
	public AppLinkModuleFactory(String path) {
		mPath = AbstractExtensionModuleImpl.PATH_PREFIX + path;
	}
	
	public IExtensionModule create() {
		return new AppLinkModule();
	}

	public String getPath() {
		return mPath;
	}
}
