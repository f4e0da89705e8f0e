/*
 * Holds one device's push registration for a user as a Jackson-mapped bean; Lombok generates its
 * accessors, equality and text form.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;
import lombok.Data;

@Data
public class PushTokenDTO implements BaseDTO{
    @JsonSerialize
    @JsonProperty("userName")
    private String userName;
    @JsonSerialize
    @JsonProperty("deviceId")
    private String deviceId;
    @JsonSerialize
    @JsonProperty("pushUrl")
    private String pushUrl;
    @JsonSerialize
    @JsonProperty("lastModificationTime")
    private long lastModificationTime;

    /**
     * Reads none of this object's fields; it returns a separate instance parsed by the shared
     * Jackson helper.
     */
    public PushTokenDTO fromJSON(String json) throws JsonProcessingException {
        return SerializerAndDeserializer.JacksonInstance
                .deserialize(json, PushTokenDTO.class);
    }
}
