#!/bin/sh
# Stands in for the status.sh of the WASup app server bundle: prints Running or Stopped.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
if [ -f "$CATALINA_PID" ] && kill -0 "$(cat "$CATALINA_PID")" 2>/dev/null; then
	echo Running
else
	echo Stopped
fi
