/*
 * Produces a new ContactsModule on each create call and reports its path as PATH_PREFIX followed
 * by the constructor's path argument.
 */
package com.dalvavan.microserver.modules;

/**
 * The Factory class that creates {@link ContactsModule} object.
 *
 */
public class ContactsModuleFactory implements IExtensionModuleFactory {
    private String mPath;
    
    public ContactsModuleFactory(String path) {
        mPath = PATH_PREFIX + path;
    }
    
    @Override
    public IExtensionModule create() {
        return new ContactsModule();
    }

    @Override
    public String getPath() {
        return mPath;
    }

}
