#!/bin/sh
# Stands in for the shutdown.sh of a WASup "apache" instance: stops httpd and waits for it.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
[ -f logs/httpd.pid ] || exit 1
PID=$(cat logs/httpd.pid)
"$ENGINE_HOME/bin/httpd" -d "$PWD" -f conf/httpd.conf -k stop < /dev/null || exit 1
for i in 1 2 3 4 5 6 7 8 9 10; do
	kill -0 "$PID" 2>/dev/null || exit 0
	sleep 1
done
exit 1
