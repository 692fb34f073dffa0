#!/usr/bin/env bash
# Builds the program, starts the stand-in server and runs the MIDlet in MicroEmulator (240x320).
# Usage: ./run.sh            (PORT=18080 by default; DISPLAY is used when set, else Xvfb :99)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-18080}
need() { command -v "$1" >/dev/null 2>&1 || { apt-get update -qq && apt-get install -y -qq "$2" >/dev/null; }; }
need mvn maven
fc-list 2>/dev/null | grep -i wenquanyi >/dev/null || { apt-get update -qq && apt-get install -y -qq fonts-wqy-zenhei >/dev/null; }
mvn -B -q -DskipTests package
# the emulator's home (its file system and record stores): .emu/ here, or EMU_HOME; the roots are c:/ and e:/
EMU_HOME=${EMU_HOME:-$PWD/.emu}
FS="$EMU_HOME/.microemulator/filesystem"
mkdir -p "$FS/c:" "$FS/e:"
CP="target/classes:$(ls target/lib/*.jar | tr '\n' ':')"
java -cp "$CP" StandInServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true; [ -n "${XVFB:-}" ] && kill $XVFB 2>/dev/null || true' EXIT
if [ -z "${DISPLAY:-}" ]; then
  need Xvfb xvfb
  Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
  XVFB=$!
  export DISPLAY=:99
  sleep 1
fi
java -Duser.home="$EMU_HOME" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --resizableDevice 240 320 KuGouPlayer
