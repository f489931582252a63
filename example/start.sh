#!/usr/bin/env bash
# Builds the project, then starts the stand-ins of the outside servers and the example host on the
# localhost ports that example/host.properties names. Ctrl-C stops them.
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.StandIns example/host.properties &
trap 'kill $! 2>/dev/null' EXIT
java -cp "$CP" host.ExampleHost example/host.properties
