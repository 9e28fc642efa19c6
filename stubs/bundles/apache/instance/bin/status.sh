#!/bin/sh
# Stands in for the status.sh of a WASup "apache" instance: prints Running or Stopped.
cd "$(dirname "$0")/.." || exit 1
if [ -f logs/httpd.pid ] && kill -0 "$(cat logs/httpd.pid)" 2>/dev/null; then
	echo Running
else
	echo Stopped
fi
