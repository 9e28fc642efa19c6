#!/bin/sh
# Stands in for the kill.sh of a WASup "nginx" instance: kills nginx and its workers at once.
cd "$(dirname "$0")/.." || exit 1
[ -f logs/nginx.pid ] || exit 0
kill -9 -"$(cat logs/nginx.pid)" 2>/dev/null
rm -f logs/nginx.pid
exit 0
