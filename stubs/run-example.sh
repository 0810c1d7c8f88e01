#!/bin/bash
# Runs the example host (stubs/java/stubs/Example.java) against the nCloud API stand-in
# (stubs/java/stubs/NCloudApiServer.java), started on a free loopback port with the given servers file.
# Usage: stubs/run-example.sh SERVERS_FILE [SERVER_NAME...]
# NCP_ACCESS_KEY, NCP_SECRET_KEY and NCP_ACG_NAME come from the caller's environment.
set -e
servers=$(realpath "$1")
shift
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath=target/classes:$(cat target/classpath.txt)

rm -f target/api-port.txt
java -Djavax.net.ssl.keyStore=stubs/localhost.p12 -Djavax.net.ssl.keyStorePassword=changeit \
    -cp "$classpath" stubs.NCloudApiServer "$servers" > target/api-port.txt &
api=$!
trap 'kill $api' EXIT
until [ -s target/api-port.txt ]; do
    kill -0 $api
    sleep 0.2
done

NCP_API_URL=localhost:$(cat target/api-port.txt) java -Djeus.cloud.mode=true \
    -Djavax.net.ssl.trustStore=stubs/localhost.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$classpath" stubs.Example "$@"
