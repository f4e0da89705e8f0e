/*
 * Gives each implementing DTO a default toJSON that serializes the object through the shared
 * Jackson serializer.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvalio.common.util.SerializerAndDeserializer;

public interface BaseDTO {
	default String toJSON() throws JsonProcessingException {
		return SerializerAndDeserializer.JacksonInstance.serialize(this);
	}
}
