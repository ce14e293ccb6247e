/*
 * Produces a new CalendarModule on each create call and reports its path as PATH_PREFIX followed
 * by the constructor's path argument.
 */
package com.dalvavan.microserver.modules;

/**
 * The Factory class that creates {@link CalendarModule} object.
 *
 */
public class CalendarModuleFactory implements IExtensionModuleFactory {
    private String mPath;
    
    public CalendarModuleFactory(String path) {
        mPath = PATH_PREFIX + path;
    }
    
    @Override
    public IExtensionModule create() {
        return new CalendarModule();
    }

    @Override
    public String getPath() {
        return mPath;
    }

}
