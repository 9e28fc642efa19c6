#!/bin/sh
# Stands in for the status.sh of the WASup session server (Dolly) bundle: prints Running or Stopped.
cd "$(dirname "$0")/.." || exit 1
if [ -f logs/dolly.pid ] && kill -0 "$(cat logs/dolly.pid)" 2>/dev/null; then
	echo Running
else
	echo Stopped
fi
