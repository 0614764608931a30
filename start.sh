#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-ins from stubs/, then runs the MIDlet in MicroEmulator:
#   ./start.sh              in MicroEmulator's window (needs a display, e.g. Xvfb :99 & DISPLAY=:99 ./start.sh)
#   ./start.sh --headless   without a window
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q --no-transfer-progress package -DskipTests
mvn -B -q --no-transfer-progress dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
python3 stubs/servers.py --detach
home="$PWD/target/home"        # MicroEmulator's settings and the JSR-75 file system: target/home/.microemulator/filesystem
mkdir -p "$home/.microemulator/filesystem/root1"
main=org.microemu.app.Main; [ "${1:-}" = --headless ] && main=org.microemu.app.Headless
exec java -Duser.home="$home" -Dvideo.snapshot.encodings=encoding=jpeg \
  -Djavax.net.ssl.trustStore=stubs/.servers.xmpp_trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djava.awt.headless=$([ $main = org.microemu.app.Headless ] && echo true || echo false) \
  -cp "target/Messenger-camera-stub.jar:$(cat target/classpath.txt)" $main \
  --rms file --impl org.microemu.cldc.file.FileSystem \
  com.raltelin.Messenger --propertiesjad target/Messenger.jad --appclasspath target/Messenger.jar
