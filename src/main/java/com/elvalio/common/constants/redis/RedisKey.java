/*
 * Holds one fixed Redis key; interface fields are implicitly public static final.
 */
package com.elvalio.common.constants.redis;

public interface RedisKey
{
    String SYSTEM_NONCE = "system:nonce"; //Hash
}
