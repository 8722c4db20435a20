#!/usr/bin/env bash
# Starts the stand-in Paper server in run/ with the built plugin jar; its console reads standard
# input.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
stubs=$root/stubs
jar=$(ls "$stubs"/paper-server/target/paper-server-*-all.jar)

mkdir -p "$root/run/plugins"
rm -f "$root"/run/plugins/*.jar
cp "$root"/target/chatplugin-*.jar "$root/run/plugins/"
cd "$root/run"
java -jar "$jar"
