#!/bin/sh
# Starts the app as its users run it here: builds it, starts the stand-in API server
# (stubs/apiserver/ApiServer.java) on 127.0.0.1, runs the launcher activity under Robolectric
# through the host launcher src/test/java/se/jalrerex/climendo/AppLauncher.java, prints the city
# and the forecast rows on the main screen, and stops the server.
# Settings: CLIMENDO_PORT (8077) and CLIMENDO_DATA (stubs/apiserver/data) for the server;
# -Dclimendo.location=LAT,LON for the device's location. Other arguments go to Maven (e.g. -o).
set -eu
cd "$(dirname "$0")/.."
port="${CLIMENDO_PORT:-8077}"
mkdir -p target
rm -f target/climendo-main.txt target/api-server.log
mvn -B -q dependency:build-classpath -DincludeArtifactIds=gson -Dmdep.outputFile=target/gson.classpath "$@"
java -cp "$(cat target/gson.classpath)" stubs/apiserver/ApiServer.java "$port" "${CLIMENDO_DATA:-stubs/apiserver/data}" \
    > target/api-server.log 2>&1 &
server=$!
trap 'status=$?; kill $server 2>/dev/null; wait $server 2>/dev/null || true; exit $status' EXIT
until grep -qs "stand-in on" target/api-server.log; do
    kill -0 $server 2>/dev/null || { cat target/api-server.log; exit 1; }
    sleep 1
done
head -1 target/api-server.log
mvn -B -q test-compile surefire:test -Dtest=AppLauncher -Dclimendo.api.url="http://127.0.0.1:$port/" "$@"
cat target/climendo-main.txt
