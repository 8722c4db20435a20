#!/usr/bin/env bash
# Starts the stand-ins with the built plugin jar: the web stand-in (prefix sync on
# 127.0.0.1:${SYNC_PORT:-8765}, and the version server on 127.0.0.1:443, which needs root) in the
# background, then the stand-in Paper server in run/, whose console reads standard input.
# Optional: SERVED_VERSION (the version the version server serves; none gives 404), SYNC_TOKEN.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
stubs=$root/stubs
jar=$(ls "$stubs"/paper-server/target/paper-server-*-all.jar)
ssl=(-Djavax.net.ssl.keyStore="$stubs/versions.example.p12" -Djavax.net.ssl.keyStorePassword=changeit
     -Djavax.net.ssl.trustStore="$stubs/versions.example.p12" -Djavax.net.ssl.trustStorePassword=changeit)
port=${SYNC_PORT:-8765}

java "${ssl[@]}" -cp "$jar" standin.web.WebStandIn --port "$port" \
    ${SYNC_TOKEN:+--token "$SYNC_TOKEN"} ${SERVED_VERSION:+--version "$SERVED_VERSION"} &
web=$!
trap 'kill $web 2>/dev/null; wait $web 2>/dev/null' EXIT
# The plugin checks the version as it starts, so the web stand-in must be listening first.
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.1
done

mkdir -p "$root/run/plugins"
rm -f "$root"/run/plugins/*.jar
cp "$root"/target/chatplugin-*.jar "$root/run/plugins/"
cd "$root/run"
java -Djdk.net.hosts.file="$stubs/hosts" "${ssl[@]}" -jar "$jar"
