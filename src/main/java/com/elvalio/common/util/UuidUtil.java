package com.elvalio.common.util;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for generating UUID.
 */
public class UuidUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(UuidUtil.class);


    /**
     * Returns a Type 4 (pseudo randomly generated) UUID version string.
     *
     * The {@code UUID} is generated using a cryptographically strong pseudo random number generator.
     *
     * @return A randomly generated {@code UUID} string.
     */
    public synchronized static String getUUID(){
        // Synchronized, so concurrent callers generate UUIDs one at a time.
        return UUID.randomUUID().toString();
    }
    
    /**
     * The private constructor keeps this static-only utility from being instantiated.
     */
    private UuidUtil(){}
    
}
