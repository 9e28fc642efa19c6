#!/bin/sh
# Stands in for the stop script of the WASup Scouter server bundle. As with the real one, the
# server ends when its <pid>.scouter file goes away; this waits for it.
cd "$(dirname "$0")/.." || exit 1
PIDS=
for f in *.scouter; do
	[ -f "$f" ] || exit 1
	PIDS="$PIDS ${f%.scouter}"
	rm -f "$f"
done
for i in 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15; do
	ALIVE=
	for p in $PIDS; do
		kill -0 "$p" 2>/dev/null && ALIVE=1
	done
	[ -z "$ALIVE" ] && exit 0
	sleep 1
done
exit 1
