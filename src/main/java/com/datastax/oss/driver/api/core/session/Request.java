package com.datastax.oss.driver.api.core.session;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.config.DriverExecutionProfile;
import com.datastax.oss.driver.api.core.metadata.Node;
import com.datastax.oss.driver.api.core.metadata.token.Partitioner;
import com.datastax.oss.driver.api.core.metadata.token.Token;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;

/**
 * A request to execute a CQL statement.
 */
public interface Request {

  /**
   * The name of the execution profile that will be used for this request.
   *
   * @see #getExecutionProfile()
   */
  @Nullable
  String getExecutionProfileName();

  /**
   * The execution profile instance to use for this request, if any.
   *
   * @see #getExecutionProfileName()
   */
  @Nullable
  DriverExecutionProfile getExecutionProfile();

  /**
   * The keyspace to use for this query.
   *
   * @see #getRoutingKeyspace()
   */
  @Nullable
  CqlIdentifier getKeyspace();

  /**
   * A custom keyspace used for token-aware routing.
   */
  @Nullable
  CqlIdentifier getRoutingKeyspace();

  /**
   * The routing key of this request, or {@code null} if there is none.
   */
  @Nullable
  ByteBuffer getRoutingKey();

  /**
   * The routing token of this request, or {@code null} if there is none.
   */
  @Nullable
  Token getRoutingToken();

  /**
   * Overrides the partitioner reported by the session for this request.
   *
   * @return the partitioner to use for this request, or {@code null} to use the session's default
   *     partitioner.
   */
  default Partitioner getPartitioner() {
    // Null means no override, so the session's own partitioner is used. Implementations that don't
    // override this always get that fallback.
    return null;
  }

  /**
   * The custom payload to send alongside this request.
   *
   * <p>Note that the result is never null: {@code Request} instances where this is unset will
   * return an empty map.
   */
  @NonNull
  Map<String, ByteBuffer> getCustomPayload();

  /**
   * Whether this request is idempotent, or {@code null} to use the default.
   */
  @Nullable
  Boolean isIdempotent();

  /**
   * The timeout for this request, or {@code null} to use the default timeout.
   */
  @Nullable
  Duration getTimeout();

  /**
   * The target node for this request, if it is set, or {@code null} otherwise.
   */
  @Nullable
  Node getNode();
}
