/* Stand-in for the absent schema definition layer (com.im.ijcs): only the members the IJC core module calls. */
package com.im.ijcs.api.ddl.dto;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Reads the stored (marshalled) form of info beans: java.beans XML. */
public final class InfoUtils {

    private InfoUtils() {
    }

    /**
     * @throws IllegalArgumentException when the data does not hold an object of that type
     */
    public static Object unmarshall(String data, Class<?> type) {
        if (data == null) {
            throw new IllegalArgumentException("No data to read a " + type.getSimpleName() + " from");
        }
        Object result;
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)),
                null, null, InfoUtils.class.getClassLoader())) {
            result = decoder.readObject();
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Cannot read a " + type.getSimpleName() + ": " + ex.getMessage(), ex);
        }
        if (!type.isInstance(result)) {
            throw new IllegalArgumentException("The data holds " + (result == null ? "null" : result.getClass().getName())
                    + ", not " + type.getName());
        }
        return result;
    }
}
