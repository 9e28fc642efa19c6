#!/bin/sh
# Stands in for the kill.sh of the WASup @PRODUCT@ bundle: kills the server at once.
cd "$(dirname "$0")/.." || exit 1
[ -f logs/server.pid ] || exit 0
kill -9 "$(cat logs/server.pid)" 2>/dev/null
rm -f logs/server.pid
exit 0
