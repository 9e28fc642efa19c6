#!/bin/sh
# Stands in for the kill.sh of the WASup app server bundle: kills the Tomcat process at once.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
[ -f "$CATALINA_PID" ] || exit 0
kill -9 "$(cat "$CATALINA_PID")" 2>/dev/null
rm -f "$CATALINA_PID"
exit 0
