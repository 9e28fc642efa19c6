#!/bin/sh
# Stands in for the kill.sh of a WASup "apache" instance: kills httpd and its children at once.
cd "$(dirname "$0")/.." || exit 1
[ -f logs/httpd.pid ] || exit 0
kill -9 -"$(cat logs/httpd.pid)" 2>/dev/null
rm -f logs/httpd.pid
exit 0
