/*
 * Keeps a key-sorted map of string keys to boolean flags and converts it to and from a JSON object
 * string. ApplicationSettings uses that string to save the flags in shared preferences.
 */
package nl.daldevio.android.climate.application;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class safetyToggleStorage {

    private TreeMap<String,Boolean> safetyToggleMap = new TreeMap<>();
    private String TAG = "safetyToggleStorage";

    public TreeMap<String, Boolean> getSafetyToggleMap() {
        return safetyToggleMap;
    }

    /**
     * Stores the given map itself, so later changes by the caller show up here.
     */
    public void setSafetyToggleMap(TreeMap<String, Boolean> safetyToggleMap) {
        this.safetyToggleMap = safetyToggleMap;
    }

    public String safetyToggleMapToJSONString(){
        JSONObject JSONObject = new JSONObject();
        for(Map.Entry<String, Boolean> entry : this.getSafetyToggleMap().entrySet()){
            try {
                // A put that throws is printed and skipped, and the remaining entries are still
                // written.
                JSONObject.put(entry.getKey(),entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return JSONObject.toString();

    }

    /**
     * Null input leaves the map as it was. Malformed JSON fails in the constructor before the
     * clear, so the map is also unchanged. Valid input replaces the whole map. If a value cannot
     * be read as a boolean, getBoolean throws after the clear, and the map keeps only the keys
     * read before it.
     */
    public void addSafetyToggleDataFromJSONMapObject(String safetyToggledeviceDataObject){
        if(safetyToggledeviceDataObject != null) {
            try {
                JSONObject mapJSONObject = new JSONObject(safetyToggledeviceDataObject);
                Log.w(TAG, "mapJSONObject: " + mapJSONObject);
                this.safetyToggleMap.clear();

                Iterator<String> keys = mapJSONObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    this.safetyToggleMap.put(key, mapJSONObject.getBoolean(key));
                }

            } catch (JSONException e) {
                Log.d(TAG, "---Invalid data " + "SafetyToggle" + " found in sharedPreferences JSON file: " + e);
            }
        }
    }
}
