#!/bin/sh
# Stands in for the kill.sh of the WASup session server (Dolly) bundle: kills the server at once.
cd "$(dirname "$0")/.." || exit 1
[ -f logs/dolly.pid ] || exit 0
kill -9 "$(cat logs/dolly.pid)" 2>/dev/null
rm -f logs/dolly.pid
exit 0
