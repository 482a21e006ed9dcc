/*
 * Bridges Gson between an interface type and one concrete class. getGsonForSharedConfig registers
 * an instance for SharedConfig. Gson then calls serialize for every value declared as
 * SharedConfig, and deserialize for every JSON element read into that type.
 */
package com.velnovex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;

import java.lang.reflect.Type;

/**
 * Gson adapter for a field or list element declared with an interface type: written with the
 * fields of the object's own class, read back as the given implementation class. The JSON is
 * the same as plain Gson writes for the implementation, so lists stored by new Gson().toJson
 * read back too.
 */
public class InterfaceSerializer<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private final Class<? extends T> implementationClass;

    private InterfaceSerializer(Class<? extends T> implementationClass) {
        this.implementationClass = implementationClass;
    }

    /**
     * Gson for lists of SharedConfig (the cached "NetworkList"), read back as SharedConfigImpl.
     */
    public static Gson getGsonForSharedConfig() {
        return new GsonBuilder()
                .registerTypeAdapter(SharedConfig.class, new InterfaceSerializer<SharedConfig>(SharedConfigImpl.class))
                .create();
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        // Serialising under the runtime class writes that class's fields. The adapter is
        // registered for the exact interface type only, so this does not call back into this
        // method, whereas passing typeOfSrc would recurse.
        return context.serialize(src, src.getClass());
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Reading as implementationClass rather than typeOfT avoids the same loop and fixes the
        // concrete class: every element comes back as that class, whatever class wrote it.
        return context.deserialize(json, implementationClass);
    }
}
