#!/bin/sh
# Stands in for the status.sh of the WASup @PRODUCT@ bundle: prints Running or Stopped.
cd "$(dirname "$0")/.." || exit 1
if [ -f logs/server.pid ] && kill -0 "$(cat logs/server.pid)" 2>/dev/null; then
	echo Running
else
	echo Stopped
fi
