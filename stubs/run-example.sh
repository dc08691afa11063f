#!/usr/bin/env bash
# Starts the stub server (port STUB_PORT, options STUB_OPTIONS) and the example host on the notebook file given.
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
port=${STUB_PORT:-8765}
java -cp "$classpath" stub.server.ColabStubServerKt --port "$port" ${STUB_OPTIONS:-} &
trap 'kill $!' EXIT
sleep 1
java -cp "$classpath" -Dcolab.backend.url="http://127.0.0.1:$port" -Dcolab.google.url="http://127.0.0.1:$port" stub.host.ExampleHostKt "$1"
