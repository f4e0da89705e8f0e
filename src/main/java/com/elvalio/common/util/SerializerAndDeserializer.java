/*
 * Holds one shared Jackson ObjectMapper and one shared Gson behind static helpers, so JSON
 * conversion reuses the same mapper rather than building a new one on each call. Each nested class
 * exposes its mapper directly and through convert methods.
 */
package com.elvalio.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class SerializerAndDeserializer {
    /**
     * Private constructor: only the static nested helpers are used.
     */
    private SerializerAndDeserializer(){

    }


    public static class JacksonInstance{
        private static final ObjectMapper mapper = new ObjectMapper();
        static {
            // Set once at class load: null fields are left out of Jackson output, so an object
            // whose name is null serializes with no "name" key.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        public static ObjectMapper getInstance(){
            return mapper;
        }

        public static String serialize(Object object) throws JsonProcessingException {
            return mapper.writeValueAsString(object);
        }

        /**
         * Throws JsonProcessingException when the text is malformed or cannot be mapped onto
         * valueType.
         */
        public static <T> T deserialize(String json, Class<T> valueType) throws JsonProcessingException {
            return mapper.readValue(json, valueType);
        }
    }

    public static class GsonInstance{
        /**
         * Gson's default settings also leave null fields out of its output.
         */
        private static final Gson gson = new Gson();

        public static Gson getInstance(){
            return gson;
        }

        public static String toJson(Object object) throws JsonSyntaxException {
            return gson.toJson(object);
        }

        public static <T> T fromJson(String json, Class<T> valueType) throws JsonSyntaxException {
            return gson.fromJson(json, valueType);
        }
    }
}
