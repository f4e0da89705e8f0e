package com.elvalio.common.error;

/**
 * Thrown when a key not found in a json map.
 */
public class KeyNotFoundException extends Exception {
    
    /**
     * Instantiates a new key not found exception.
     *
     * @param message the message
     */
    public KeyNotFoundException(final String message) {
        // Checked; RequestDTO.init throws it when no sender value is found.
        super(message);
    }
}
