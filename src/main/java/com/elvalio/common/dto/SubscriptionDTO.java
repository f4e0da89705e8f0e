/*
 * Lists a user's confirmed and pending buddies by name as a Lombok bean with Jackson field
 * mappings, and renders itself to JSON through the shared Gson instance.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elvalio.common.util.SerializerAndDeserializer;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@ToString
public class SubscriptionDTO {

    @JsonSerialize
    @JsonProperty("accountID")
    @JsonIgnore
    private long rowID;
    @JsonSerialize
    @JsonProperty("username")
    private String username;
    @JsonSerialize
    @JsonProperty("pendingBuddyList")
    private Set<String> pendingBuddyList;
    @JsonSerialize
    @JsonProperty("buddyList")
    private Set<String> buddyList;

    /**
     * Goes through the Gson-based serializer, not the Jackson one that the field annotations are
     * written for.
     */
    public String getJsonString()  throws Exception {
        return SerializerAndDeserializer.GsonInstance.toJson(this);
    }
}
