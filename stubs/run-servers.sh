#!/bin/bash
# Starts the replacement servers (stubserver.Servers): 127.0.0.1:443 (TLS: API, chat, RTC, QoS, video
# cloud), 127.0.0.1:80 (upgrade check, APK, avatars) and 127.0.0.1:8910 (log socket). Run as root.
# Builds first if the server classes are missing or older than their sources. BUILD_DIR picks the
# build dir (default target).
set -e
cd "$(dirname "$0")/.."
BUILD=${BUILD_DIR:-$PWD/target}
SERVERS=$BUILD/classes/stubserver/Servers.class
if [ ! -f "$SERVERS" ] || [ -n "$(find stubs/server -newer "$SERVERS" -name '*.java' | head -1)" ]; then
    mvn -q -o compile -Dbuild.dir="$BUILD"
fi
mvn -q -o dependency:build-classpath -Dbuild.dir="$BUILD" -Dmdep.outputFile="$BUILD/servers.classpath"
exec java -cp "$BUILD/classes:$(cat "$BUILD/servers.classpath")" stubserver.Servers "$@"
