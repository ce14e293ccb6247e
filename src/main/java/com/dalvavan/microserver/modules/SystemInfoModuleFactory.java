/*
 * Factory that makes a new SystemInfoModule on each create() and reports its path as the given
 * path prefixed with a fixed scheme and host.
 */
package com.dalvavan.microserver.modules;

public class SystemInfoModuleFactory implements IExtensionModuleFactory {
	private String mPath = null;

	public SystemInfoModuleFactory(String path) {
		mPath = "http://microserver.localdomain" + path;
	}

	@Override
	public IExtensionModule create() {
		return new SystemInfoModule();
	}

	@Override
	public String getPath() {
		return mPath;
	}
}
