#!/bin/sh
# Stands in for the shutdown.sh of the WASup session server (Dolly) bundle: stops the server and
# waits for it.
cd "$(dirname "$0")/.." || exit 1
[ -f logs/dolly.pid ] || exit 1
PID=$(cat logs/dolly.pid)
kill "$PID" 2>/dev/null || exit 1
for i in 1 2 3 4 5 6 7 8 9 10; do
	if ! kill -0 "$PID" 2>/dev/null; then
		rm -f logs/dolly.pid
		exit 0
	fi
	sleep 1
done
exit 1
