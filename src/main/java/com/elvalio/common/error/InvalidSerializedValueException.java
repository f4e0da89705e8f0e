package com.elvalio.common.error;

/**
 * The Class InvalidSerializedValueException.
 */
public class InvalidSerializedValueException extends Exception {
    
    /**
     * Instantiates a new invalid serialized value exception.
     *
     * @param message the message
     */
    public InvalidSerializedValueException(final String message) {
        // Checked, so callers of DeviceSignature.deserialize must handle a malformed signature.
        super(message);
    }
}
