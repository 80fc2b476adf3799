#!/usr/bin/env bash
# The start: builds the mod with its stand-ins, then runs the host launcher in the game directory
# (the first argument, or run/), reading actions from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
root=$(pwd)
game=${1:-run}
mkdir -p "$game"
cd "$game"
exec java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" host.Launcher
