/*
 * Holds an insertion-ordered tree of response values and serializes it two ways; each value is a
 * nested MSResponseObject, an MSResponseArray, a Java array or a scalar. toJSONString walks the
 * tree with parseToJson into org.json objects. toUJBC and toUJML walk it with
 * generateArrayDataSet, which flattens every node into dotted path names added to an
 * ArrayDataSetGenerator before that generator encodes the result. Encoding failures return null
 * instead of throwing.
 */
package com.dalvavan.microserver.modules;

import android.text.TextUtils;

import com.dalvavan.microserver.ArrayDataSetGenerator;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that handles the JSON Object and UJB Object in MicroServer extension module.
 */
public class MSResponseObject {
    /**
     * LinkedHashMap keeps keys in insertion order, so serialized output lists fields in the order
     * they were put; putting an existing key replaces the value but keeps its first position.
     */
    private LinkedHashMap<String, Object> mHashMap = new LinkedHashMap<String, Object>();
    
    /**
     * Null or empty keys are dropped without error.
     */
    public void put(String key, Object obj) {
        if(!TextUtils.isEmpty(key)) {
            mHashMap.put(key, obj);
        }
    }
    
    /**
     * The primitive overloads box their value and go through the same key check.
     */
    public void put(String key, int val) {
        put(key, Integer.valueOf(val));
    }
    
    public void put(String key, long val) {
        put(key, Long.valueOf(val));
    }
    
    public void put(String key, double val) {
        put(key, Double.valueOf(val));
    }
    
    public void put(String key, boolean val) {
        put(key, Boolean.valueOf(val));
    }
    
    public int length() {
        return mHashMap.size();
    }
    
    public Iterator<String> keys() {
        return mHashMap.keySet().iterator();
    }
    
    public Object get(String key) {
        return mHashMap.get(key);
    }
    
    /**
     * Represents data as JSON string.
     * @return string converted JSON format
     */
    public String toJSONString() {
        // A JSONException, for example from a NaN or infinite Double, makes this return null.
        String json = null;
        try {
            JSONObject jsonObject = (JSONObject)parseToJson(this);
            json = jsonObject.toString();
        } catch (JSONException e) {
        }
        return json;
    }
    
    /**
     * Represents data as UJB Array string.
     * @param signature - signature of UJB Array
     * @return byte array converted UJB Array format
     */
    public byte[] toUJBC(String signature) {
        // Both encoders build a fresh generator from the signature, flatten the whole tree into
        // it, and return null if the generator throws IOException.
        ArrayDataSetGenerator gen = new ArrayDataSetGenerator(signature);
        generateArrayDataSet(gen, this, null);
        byte[] ujbc = null;
        try {
            ujbc = gen.toUJBC();
        } catch (IOException e) {
        }
        return ujbc;
    }
    
    /**
     * Represents data as UJML string.
     * @param signature - signature of UJML
     * @return string converted UJML format
     */
    public String toUJML(String signature) {
        ArrayDataSetGenerator gen = new ArrayDataSetGenerator(signature);
        generateArrayDataSet(gen, this, null);
        String ujml = null;
        try {
            ujml = gen.toUJML();
        } catch (IOException e) {
        }
        return ujml;
    }
    
    /**
     * Converts one node recursively: null becomes JSONObject.NULL so the key stays present as a
     * JSON null, objects and both kinds of arrays are rebuilt element by element, and any other
     * value is passed to org.json unchanged.
     */
    private Object parseToJson(Object object) throws JSONException {
        Object retObj = null;
        if(object == null) {
            retObj = JSONObject.NULL;
        }
        else if (object instanceof MSResponseObject){
            MSResponseObject obj = (MSResponseObject)object;
            Iterator<String> iterator = obj.keys();
            String key = null;
            JSONObject jsonObject = new JSONObject();
            while(iterator.hasNext()) {
                key = iterator.next();
                jsonObject.put(key, parseToJson(obj.get(key)));
            }
            retObj = jsonObject;
        }
        else if (object instanceof MSResponseArray){
            JSONArray jsonArray = new JSONArray();
            for(Object obj : ((MSResponseArray)object).toArray()) {
                jsonArray.put(parseToJson(obj));
            }
            retObj = jsonArray;
        }
        else if(object.getClass().isArray() ) {
            int length = Array.getLength(object);
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < length; i++) {
                jsonArray.put(parseToJson(Array.get(object, i)));
            }
            retObj = jsonArray;
        }
        else {
            retObj = object;
        }
        return retObj;
    }
    
    /**
     * Flattens one node under holderName. The root call passes null, so the root's own key list is
     * not added and its children are named by their bare keys. For {Status:0,
     * Events:[{Title:"a"}]} this adds Status=["0"], Events=["0"], Events.0=["Title"] and
     * Events.0.Title=["a"]. Null values are skipped entirely, unlike in JSON output.
     */
    private void generateArrayDataSet(ArrayDataSetGenerator gen, Object object, String holderName) {
        if(gen == null || object == null) {
            return;
        }
        if (object instanceof MSResponseObject){
            MSResponseObject obj = (MSResponseObject)object;
            Iterator<String> iterator = obj.keys();
            String key = null;
            // A nested object registers its list of key names under its own path before its
            // children are added under path.key.
            if(holderName != null) {
                ArrayList<String> keys = new ArrayList<String>();
                while(iterator.hasNext()) {
                    key = iterator.next();
                    keys.add(key);
                }
                gen.add(holderName, keys.toArray(new String[keys.size()]));
            }
            iterator = obj.keys();
            while(iterator.hasNext()) {
                key = iterator.next();
                String keyName = key;
                if(holderName != null) {
                    keyName = holderName + "." + key;
                }
                generateArrayDataSet(gen, obj.get(key), keyName);
            }
        }
        else if (object instanceof MSResponseArray){
            MSResponseArray obj = (MSResponseArray)object;
            int size = obj.size();
            String[] indexList = new String[size];
            for(int i = 0; i < size; i++) {
                indexList[i] = Integer.toString(i);
            }
            // An array registers the indices "0" to size-1 under its path, then each element goes
            // under path.index.
            gen.add(holderName, indexList);
            
            for(int i = 0; i < size; i++) {
                generateArrayDataSet(gen, obj.get(i), holderName + "." + i);
            }
        }
        else if(object.getClass().isArray() ) {
            int length = Array.getLength(object);
            String strArray[] = new String[length];
            for(int i = 0; i < length; i++) {
                strArray[i] = Array.get(object, i).toString();
            }
            gen.add(holderName, strArray);
        }
        else {
            // Scalars become a one-element string list, e.g. Integer 0 becomes ["0"] and Boolean
            // true becomes ["true"].
            gen.add(holderName, new String[]{object.toString()});
        }
    }
}
