package com.elvalio.common.model;

import com.solnetro.srk.connector.redis.RedisConnector;
import com.elvalio.common.constants.redis.RedisKey;
import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.util.TextUtils;
import com.elvalio.common.util.TimeUtil;
import lombok.Data;

import java.security.NoSuchAlgorithmException;

@Data
public class SystemNonce {

    private final String nonce;

    private final long generationTime;

    public SystemNonce() throws NoSuchAlgorithmException {
        // Sixteen-character random value stamped with wall-clock milliseconds; getNonce compares
        // this timestamp with the current time to decide reuse.
        this.nonce = TextUtils.randomString(16);
        this.generationTime = System.currentTimeMillis();
    }

    private SystemNonce(String nonce, long generationTime){
        this.nonce = nonce;
        this.generationTime =  generationTime;
    }

    /**
     * Format is "nonce:millis", e.g. "k3x:1000". A nonce containing ':' would not survive
     * deserialize, which reads only the first two parts.
     */
    public String serialize(){
        return nonce + ":" + generationTime;
    }

    /**
     * Fewer than two ':'-separated parts throws InvalidSerializedValueException. A non-numeric
     * timestamp throws NumberFormatException instead. Parts after the second are ignored.
     */
    public static SystemNonce deserialize(String serializedNonce) throws InvalidSerializedValueException {
        String[] parts = serializedNonce.split(":");
        if(parts.length > 1) {
            String nonce = parts[0];
            long nonceTime = Long.parseLong(parts[1]);
            return new SystemNonce(nonce, nonceTime);
        }else{
            throw new InvalidSerializedValueException("serializedNonce value is of wrong format. Format should be 'nonce:timestamp'");
        }
    }

    /**
     *
     * Get nonce value from redis cache. If system:nonce key not exist in cache, a new nonce is generated and saved to cache
     *
     * If system:nonce key exist but it is expired(defined as 5 min from creating of this nonce), a new nonce is generated
     * and saved to cache
     *
     * @param redisConnector redis connector
     * @return nonce value
     * @throws NoSuchAlgorithmException throw exception while generating random string
     * @throws InvalidSerializedValueException throw exception while system:nonce format is not valid
     */
    public static String getNonce(RedisConnector redisConnector) throws NoSuchAlgorithmException, InvalidSerializedValueException {
        String serializedNonce = redisConnector.get(RedisKey.SYSTEM_NONCE);
        SystemNonce systemNonce;
        if(TextUtils.isEmpty(serializedNonce)){
            systemNonce = new SystemNonce();
            // Stored with set, not setWithExpirationTime, so staleness is judged only from the
            // embedded timestamp.
            redisConnector.set(RedisKey.SYSTEM_NONCE, systemNonce.serialize());
        }else{
            systemNonce = deserialize(serializedNonce);
            // The check is strict: a nonce exactly five minutes old is still reused. An older one
            // is replaced and overwritten in the cache.
            if(System.currentTimeMillis() - systemNonce.getGenerationTime() > 5L * TimeUtil.MINUTE){
                systemNonce = new SystemNonce();
                redisConnector.set(RedisKey.SYSTEM_NONCE, systemNonce.serialize());
            }
        }

        return systemNonce.nonce;
    }

}
