#!/usr/bin/env bash
# Starts a real single-node Kafka broker (KRaft, broker and controller in one process) on this
# machine for the Kafka examples. Stop it with Ctrl-C; its data lives in a temporary folder.
# Settings: KAFKA_HOST (default localhost), KAFKA_PORT (19092), KAFKA_CONTROLLER_PORT (19093).
set -e
cd "$(dirname "$0")"
host=${KAFKA_HOST:-localhost}
port=${KAFKA_PORT:-19092}
controller_port=${KAFKA_CONTROLLER_PORT:-19093}

mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath=$(cat target/classpath.txt)
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@$host:$controller_port
listeners=PLAINTEXT://$host:$port,CONTROLLER://$host:$controller_port
advertised.listeners=PLAINTEXT://$host:$port
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$dir/logs
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
cluster_id=$(java -cp "$classpath" kafka.tools.StorageTool random-uuid)
java -cp "$classpath" kafka.tools.StorageTool format -t "$cluster_id" -c "$dir/server.properties"
echo "Kafka broker on $host:$port"
java -cp "$classpath" kafka.Kafka "$dir/server.properties"
