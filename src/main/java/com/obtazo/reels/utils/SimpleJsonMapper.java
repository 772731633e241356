/*
 * Wraps one shared Jackson 1.x ObjectMapper for turning JSON text into objects and back.
 */
package com.obtazo.reels.utils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.VisibilityChecker;
import org.codehaus.jackson.type.TypeReference;

public class SimpleJsonMapper {

    public static SimpleJsonMapper getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the mapper is built lazily
     * and exactly once by JVM class-initialization rules.
     */
    private static class LazyHolder {
        private static SimpleJsonMapper INSTANCE = new SimpleJsonMapper();
    }

    private final ObjectMapper mapper;

    private SimpleJsonMapper() {
        mapper = new ObjectMapper();
        // Lets Jackson bind fields and accessor methods of any visibility, so private fields are
        // read and written without getters or setters.
        mapper.setVisibilityChecker(new VisibilityChecker.Std(JsonAutoDetect.Visibility.ANY,
                JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.ANY,
                JsonAutoDetect.Visibility.ANY));
        // Properties whose value is null are omitted from the encoded JSON.
        mapper.getSerializationConfig().setSerializationInclusion(
                JsonSerialize.Inclusion.NON_NULL);
        // JSON properties with no matching member are ignored instead of causing an error on
        // decode.
        mapper.getDeserializationConfig().set(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
    }

    public <T> T decode(String raw, Class<T> claz) throws IOException {
        return mapper.readValue(raw, claz);
    }
    
    /**
     * Takes a TypeReference so generic targets such as List<Foo> decode with their element type.
     */
    public <T> T decode(String raw, TypeReference<T> claz) throws IOException {
        return mapper.readValue(raw, claz);
    }

    /**
     * Unlike decode, encode declares no checked exception: any Jackson failure is rethrown as a
     * RuntimeException with the cause attached.
     */
    public String encode(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonGenerationException e) {
            throw new RuntimeException("unexpected", e);
        } catch (JsonMappingException e) {
            throw new RuntimeException("unexpected", e);
        } catch (IOException e) {
            throw new RuntimeException("unexpected", e);
        }
    }
}
