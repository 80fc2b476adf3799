#!/usr/bin/env bash
# The start: builds the mod with its stand-ins, then runs the host launcher in the game directory
# (the first argument, taken from the folder it was called from, or the project's run/), reading
# actions from standard input.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
game=$(realpath -m "${1:-$root/run}")
cd "$root"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
mkdir -p "$game"
cd "$game"
exec java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" host.Launcher
