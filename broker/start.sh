#!/usr/bin/env bash
# Starts the local single-node Kafka broker (KRaft) on localhost:9092 from Maven Central's
# kafka_2.13, formatting its storage under broker/target on the first start.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
if [ ! -f target/kraft-logs/meta.properties ]; then
    java -cp "$CP" kafka.tools.StorageTool format --standalone \
        -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" -c server.properties
fi
exec java -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -Dorg.slf4j.simpleLogger.log.kafka.server.KafkaRaftServer=info \
    -cp "$CP" kafka.Kafka server.properties
