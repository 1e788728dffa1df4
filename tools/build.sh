#!/usr/bin/env bash
# One command on a clean machine: Debian's aapt + API 29 framework resources, then Maven (AARs, aapt, Kotlin, Robolectric tests).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
exec mvn -B clean test "$@"
