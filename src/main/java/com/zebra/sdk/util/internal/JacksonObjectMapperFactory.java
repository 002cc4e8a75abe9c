package com.zebra.sdk.util.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonObjectMapperFactory {

    private JacksonObjectMapperFactory() {
    }

    /**
     * A new mapper on every call, so a caller that changes it (such as enabling indented output)
     * changes no other caller's. Unknown properties are ignored, since the classes read from
     * printer replies declare only some of the fields.
     */
    public static ObjectMapper getInstance() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
