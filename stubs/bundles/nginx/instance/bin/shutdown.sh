#!/bin/sh
# Stands in for the shutdown.sh of a WASup "nginx" instance: stops nginx and waits for it.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
[ -f logs/nginx.pid ] || exit 1
PID=$(cat logs/nginx.pid)
"$ENGINE_HOME/bin/nginx" -p "$PWD/" -c conf/nginx.conf -e logs/error.log -s stop < /dev/null || exit 1
for i in 1 2 3 4 5 6 7 8 9 10; do
	kill -0 "$PID" 2>/dev/null || exit 0
	sleep 1
done
exit 1
