/*
 * Converts lists and string-to-string maps to JSON text and back, using a fresh Gson instance for
 * each call.
 */
package com.velnovex.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParcelableUtil {

    public static <T> String getJsonStringFromList(List<T> newGroups) {
        Gson gson = new Gson();
        return gson.toJson(newGroups);
    }

    public static <T> ArrayList<T> getListFromString(String elements, Class<T> cls) {
        Gson gson = new Gson();
        // Type erasure hides T at runtime, so the ArrayList of cls type is built explicitly for
        // Gson; a null input returns null without parsing.
        Type type = TypeToken.getParameterized(ArrayList.class, cls).getType();
        return (elements != null) ? gson.fromJson(elements, type) : null;
    }

    public static String convertSpeedMapToString(HashMap<String, String> infoSpeedHashmap) {
        Gson gson = new Gson();
        return gson.toJson(infoSpeedHashmap);
    }

    public static HashMap<String, String> convertStringToHashMap(String hashMapString) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the HashMap<String, String> type arguments for
        // Gson.
        return gson.fromJson(hashMapString, new TypeToken<HashMap<String, String>>() {
        }.getType()); //Parse JSON to Object type
    }
}
