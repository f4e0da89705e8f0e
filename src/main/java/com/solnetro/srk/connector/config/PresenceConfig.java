/*
 * Carries one presence flag read from YAML, off by default, with its shape declared to Jackson as
 * boolean.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PresenceConfig {

	@JsonProperty
	@JsonFormat(shape= JsonFormat.Shape.BOOLEAN)
	private boolean sendAutomaticNotifyForPublishInfoChange = false;

	@Override
	public String toString() {
		return "PresenceConfig {" +
				"sendAutomaticNotifyForPublishInfoChange=" + sendAutomaticNotifyForPublishInfoChange +
				'}';
	}

	public boolean isSendAutomaticNotifyForPublishInfoChange() {
		return sendAutomaticNotifyForPublishInfoChange;
	}
}
