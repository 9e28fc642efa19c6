#!/bin/sh
# Stands in for the kill script of the WASup Scouter server bundle: kills the server at once,
# waits (up to 5 s) until it is gone and removes its database lock, which a killed server leaves
# behind and which a new one honours for 5 s.
cd "$(dirname "$0")/.." || exit 1
for f in *.scouter; do
	[ -f "$f" ] || exit 0
	kill -9 "${f%.scouter}" 2>/dev/null
	for i in $(seq 50); do
		kill -0 "${f%.scouter}" 2>/dev/null || break
		sleep 0.1
	done
	rm -f "$f" database/lock.dat
done
exit 0
