#!/bin/sh
# Stands in for the kill.sh of the WASup @PRODUCT@ bundle: kills the server at once and waits (up
# to 5 s) until it is gone, so that a start right after it finds the port free.
cd "$(dirname "$0")/.." || exit 1
[ -f logs/server.pid ] || exit 0
kill -9 "$(cat logs/server.pid)" 2>/dev/null
for i in $(seq 50); do
	kill -0 "$(cat logs/server.pid)" 2>/dev/null || break
	sleep 0.1
done
rm -f logs/server.pid
exit 0
