#!/usr/bin/env bash
# Starts and stops the servers that the tests and the example use, all on 127.0.0.1:
#   Redis (Debian's redis-server) as a one-node cluster on 6380, and a second one over TLS on 6381,
#   Cassandra 5.0.9 (from Maven Central) on 9042, Kafka 4.4.0 KRaft (from Maven Central) on 9092.
# Usage: bash scripts/servers.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN=$ROOT/target/servers
SCRIPTS=$ROOT/scripts
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
REDIS_PORT=6380
REDIS_TLS_PORT=6381
REDIS_PASSWORD=redispass
KEYSTORE_PASS=redisstore

wait_for() { # $1 = what, $2 = seconds, $3... = command that succeeds when ready
  local what=$1 seconds=$2; shift 2
  for _ in $(seq "$seconds"); do
    if "$@" >/dev/null 2>&1; then echo "$what is up"; return 0; fi
    sleep 1
  done
  echo "$what did not start" >&2; return 1
}

install() {
  if ! command -v redis-server >/dev/null || ! command -v openssl >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server openssl
  fi
  for server in cassandra kafka; do
    if [ ! -d "$RUN/$server-lib" ]; then
      mvn -B -q -f "$SCRIPTS/pom.xml" -P$server dependency:copy-dependencies -DoutputDirectory="$RUN/$server-lib"
    fi
  done
}

redis_cli() { redis-cli -p "$REDIS_PORT" -a "$REDIS_PASSWORD" --no-auth-warning "$@"; }
redis_tls_cli() {
  redis-cli -p "$REDIS_TLS_PORT" -a "$REDIS_PASSWORD" --no-auth-warning --tls --cacert "$RUN/redis-tls/cert.pem" "$@"
}

start_redis() {
  local dir=$RUN/redis tls=$RUN/redis-tls
  mkdir -p "$dir" "$tls"
  rm -f "$dir/nodes.conf" "$tls/nodes.conf" "$dir"/*.rdb "$tls"/*.rdb
  local common=(--daemonize yes --bind 127.0.0.1 --cluster-enabled yes --cluster-announce-ip 127.0.0.1
                --requirepass "$REDIS_PASSWORD" --masterauth "$REDIS_PASSWORD" --save "" --appendonly no)
  redis-server "${common[@]}" --port "$REDIS_PORT" --dir "$dir" --logfile "$dir/redis.log" --pidfile "$dir/redis.pid"
  wait_for "Redis" 20 redis_cli ping
  redis_cli cluster addslotsrange 0 16383 >/dev/null

  # The TLS node: a self-signed key pair in a JKS key store for the Java side, exported as PEM for redis-server
  if [ ! -f "$tls/redis.jks" ]; then
    keytool -genkeypair -alias redis -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
      -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$tls/redis.jks" -storetype JKS \
      -storepass "$KEYSTORE_PASS" -keypass "$KEYSTORE_PASS" 2>/dev/null
    keytool -importkeystore -srckeystore "$tls/redis.jks" -srcstorepass "$KEYSTORE_PASS" -srcalias redis \
      -destkeystore "$tls/redis.p12" -deststoretype PKCS12 -deststorepass "$KEYSTORE_PASS" -noprompt 2>/dev/null
    openssl pkcs12 -in "$tls/redis.p12" -passin pass:"$KEYSTORE_PASS" -nokeys -out "$tls/cert.pem" 2>/dev/null
    openssl pkcs12 -in "$tls/redis.p12" -passin pass:"$KEYSTORE_PASS" -nocerts -nodes -out "$tls/key.pem" 2>/dev/null
  fi
  redis-server "${common[@]}" --port 0 --tls-port "$REDIS_TLS_PORT" --tls-cluster yes --tls-replication yes \
    --tls-cert-file "$tls/cert.pem" --tls-key-file "$tls/key.pem" --tls-ca-cert-file "$tls/cert.pem" \
    --tls-auth-clients no --dir "$tls" --logfile "$tls/redis.log" --pidfile "$tls/redis.pid"
  wait_for "Redis over TLS" 20 redis_tls_cli ping
  redis_tls_cli cluster addslotsrange 0 16383 >/dev/null
  wait_for "Redis cluster" 30 bash -c "redis-cli -p $REDIS_PORT -a $REDIS_PASSWORD --no-auth-warning cluster info | grep -q cluster_state:ok"
  wait_for "Redis cluster over TLS" 30 bash -c "redis-cli -p $REDIS_TLS_PORT -a $REDIS_PASSWORD --no-auth-warning --tls --cacert $tls/cert.pem cluster info | grep -q cluster_state:ok"
}

start_cassandra() {
  local dir=$RUN/cassandra lib=$RUN/cassandra-lib
  rm -rf "$dir"; mkdir -p "$dir/logs"
  local jamm; jamm=$(ls "$lib"/jamm-*.jar | head -n 1)
  # The module flags of Cassandra's own jvm17-server.options
  local opens=(
    -Djdk.attach.allowAttachSelf=true
    --add-exports java.base/jdk.internal.misc=ALL-UNNAMED
    --add-exports java.base/jdk.internal.ref=ALL-UNNAMED
    --add-exports java.base/sun.nio.ch=ALL-UNNAMED
    --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED
    --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED
    --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED
    --add-exports java.sql/java.sql=ALL-UNNAMED
    --add-exports java.base/java.lang.ref=ALL-UNNAMED
    --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED
    --add-opens java.base/java.lang.module=ALL-UNNAMED
    --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
    --add-opens java.base/jdk.internal.ref=ALL-UNNAMED
    --add-opens java.base/jdk.internal.reflect=ALL-UNNAMED
    --add-opens java.base/jdk.internal.math=ALL-UNNAMED
    --add-opens java.base/jdk.internal.module=ALL-UNNAMED
    --add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED
    --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED
    --add-opens java.base/sun.nio.ch=ALL-UNNAMED
    --add-opens java.base/java.io=ALL-UNNAMED
    --add-opens java.base/java.nio=ALL-UNNAMED
    --add-opens java.base/java.util.concurrent=ALL-UNNAMED
    --add-opens java.base/java.util=ALL-UNNAMED
    --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED
    --add-opens java.base/java.lang=ALL-UNNAMED
    --add-opens java.base/java.math=ALL-UNNAMED
    --add-opens java.base/java.lang.reflect=ALL-UNNAMED
    --add-opens java.base/java.net=ALL-UNNAMED
  )
  nohup "$JAVA" -Xms1G -Xmx1G -XX:+UseG1GC "${opens[@]}" -javaagent:"$jamm" \
    -Dcassandra.config=file://"$SCRIPTS/cassandra/cassandra.yaml" \
    -Dcassandra-rackdc.properties=file://"$SCRIPTS/cassandra/cassandra-rackdc.properties" \
    -Dlogback.configurationFile="$SCRIPTS/cassandra/logback.xml" \
    -Dcassandra.logdir="$dir/logs" -Dcassandra.storagedir="$dir" \
    -Dcassandra-foreground=yes -Dcassandra.superuser_setup_delay_ms=0 \
    -cp "$SCRIPTS/cassandra:$lib/*" org.apache.cassandra.service.CassandraDaemon \
    > "$dir/logs/stdout.log" 2>&1 &
  echo $! > "$dir/cassandra.pid"
}

wait_cassandra() { # ready once the default superuser exists and CQL takes connections
  wait_for "Cassandra" 180 bash -c "grep -q 'Created default superuser' '$RUN/cassandra/logs/system.log' \
    && (exec 3<>/dev/tcp/127.0.0.1/9042)"
}

start_kafka() {
  local dir=$RUN/kafka lib=$RUN/kafka-lib
  rm -rf "$dir"; mkdir -p "$dir"
  { cat "$SCRIPTS/kafka/server.properties"; echo "log.dirs=$dir/data"; } > "$dir/server.properties"
  "$JAVA" -cp "$lib/*" kafka.tools.StorageTool format -t "$("$JAVA" -cp "$lib/*" kafka.tools.StorageTool random-uuid)" \
    -c "$dir/server.properties" > "$dir/format.log" 2>&1
  nohup "$JAVA" -Xms512M -Xmx512M -cp "$lib/*" kafka.Kafka "$dir/server.properties" > "$dir/kafka.log" 2>&1 &
  echo $! > "$dir/kafka.pid"
  wait_for "Kafka" 60 bash -c "(exec 3<>/dev/tcp/127.0.0.1/9092)"
}

stop() {
  for pidfile in "$RUN/kafka/kafka.pid" "$RUN/cassandra/cassandra.pid" "$RUN/redis/redis.pid" "$RUN/redis-tls/redis.pid"; do
    if [ -f "$pidfile" ]; then
      pid=$(cat "$pidfile")
      kill "$pid" 2>/dev/null || true
      for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
      rm -f "$pidfile"
    fi
  done
}

case "${1:-}" in
  start) install; stop; start_cassandra; start_redis; start_kafka; wait_cassandra ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
