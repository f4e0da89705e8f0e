package com.elvalio.common.model;

import com.elvalio.common.error.InvalidSerializedValueException;

import lombok.Data;

/**
 * The Class DeviceSignature.
 */
@Data
public class DeviceSignature {

    /** The rh topic name. */
    private final String rhTopicName;

    /** User's device. */
    private final String imei;

    /**
     * Instantiates a new device signature.
     *
     * @param imei        the imei
     * @param rhTopicName the rh topic name
     */
    public DeviceSignature(final String imei, final String rhTopicName) {
        this.rhTopicName = rhTopicName;
        this.imei = imei;
    }

    /**
     * Serialize.
     *
     * @param imei        the imei
     * @param rhTopicName the rh topic name
     * @return the signature
     */
    public static String serialize(final String imei, final String rhTopicName) {
        // Deserialize splits only at the first colon, so the topic name may contain colons but the
        // imei must not.
        return imei + ":" + rhTopicName;
    }

    /**
     * Deserialize.
     *
     * @param serializedSignature the serialized signature
     * @return the device signature
     * @throws InvalidSerializedValueException the invalid serialized value
     *                                         exception
     */
    public static DeviceSignature deserialize(final String serializedSignature)
            throws InvalidSerializedValueException {
        // The limit of 2 keeps later colons in the topic: "123:a:b" gives imei "123" and topic
        // "a:b". A null argument throws NullPointerException here.
        final String[] parts = serializedSignature.split(":", 2);
        // Input without a colon yields one part and is rejected; "123:" yields an empty topic name
        // and is accepted.
        if (parts.length > 1) {
            final String imei = parts[0];
            final String rhTopicName = parts[1];
            return new DeviceSignature(imei, rhTopicName);
        } else {
            throw new InvalidSerializedValueException(
                    "serializedSignature value is of wrong format. Format should be 'imei:rhTopicName'");
        }
    }
}
