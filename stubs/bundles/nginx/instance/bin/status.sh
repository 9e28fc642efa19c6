#!/bin/sh
# Stands in for the status.sh of a WASup "nginx" instance: prints Running or Stopped.
cd "$(dirname "$0")/.." || exit 1
if [ -f logs/nginx.pid ] && kill -0 "$(cat logs/nginx.pid)" 2>/dev/null; then
	echo Running
else
	echo Stopped
fi
