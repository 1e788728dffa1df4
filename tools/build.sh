#!/usr/bin/env bash
# One command on a clean machine: Debian's aapt + API 29 framework resources (and python3 for the mushaf pages), then Maven (AARs, aapt, Kotlin, Robolectric tests).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! python3 -c 'import sqlite3' 2>/dev/null; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip python3
fi
exec mvn -B clean test "$@"
