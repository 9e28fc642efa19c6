#!/bin/sh
# Stands in for the kill script of the WASup Scouter server bundle: kills the server at once.
cd "$(dirname "$0")/.." || exit 1
for f in *.scouter; do
	[ -f "$f" ] || exit 0
	kill -9 "${f%.scouter}" 2>/dev/null
	rm -f "$f"
done
exit 0
