package com.dalvavan.microserver.modules;

import java.util.ArrayList;

/**
 * The class that handles the JSON Array and UJB Array in MicroServer extension module.
 */
public class MSResponseArray {
    private ArrayList<Object> mArray = new ArrayList<Object>();
    
    public int size() {
        return mArray.size();
    }
    
    public void add(Object obj) {
        mArray.add(obj);
    }
    
    public Object get(int index) {
        return mArray.get(index);
    }
    
    public Object[] toArray() {
        return mArray.toArray();
    }
}
