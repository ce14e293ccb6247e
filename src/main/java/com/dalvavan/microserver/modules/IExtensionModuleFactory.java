package com.dalvavan.microserver.modules;

/**
 * The interface class that creates {@link IExtensionModule} object.
 *
 */
public interface IExtensionModuleFactory {
    public static final String PATH_PREFIX = "http://microserver.localdomain";
    
    /**
     * Get path.
     * @return Path
     */
    public String getPath();
    
    /**
     * Create the object of {@link IExtensionModule}.
     * @return Object of {@link IExtensionModule}
     */
    public IExtensionModule create();
}
