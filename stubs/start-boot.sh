#!/usr/bin/env bash
# Builds the project, starts the stand-in servers (stubs.StubServer: HTTPS on 443 for
# server.example and downloads.example, plain HTTP on 8092 for data-server-one.example), then
# starts Boot with the JVM settings they need. Extra JVM options for Boot go in BOOT_OPTS (e.g.
# -Duser.home=/tmp/weps-home); WEPS_STUB_SERVER=off leaves the servers down (server unreachable).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
run=${WEPS_STUB_RUN:-$top/target/stub-run}

(cd "$top" && mvn -q -B package -DskipTests)
mkdir -p "$run"
opts=(-Djdk.net.hosts.file="$here/hosts")
if [ "${WEPS_STUB_SERVER:-on}" != off ]; then
    java -cp "$top/target/classes:$top/target/lib/*" stubs.StubServer "$here" "$run" 443 8092 > "$run/server.log" 2>&1 &
    server=$!
    trap 'kill $server 2>/dev/null' EXIT
    until grep -q ready "$run/server.log"; do
        kill -0 $server 2>/dev/null || { cat "$run/server.log"; exit 1; }
        sleep 0.2
    done
    opts+=(-Djavax.net.ssl.trustStore="$run/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit)
fi
java "${opts[@]}" ${BOOT_OPTS:-} -jar "$top/target/weps-boot.jar" "$@"
