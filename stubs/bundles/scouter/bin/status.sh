#!/bin/sh
# Stands in for the status script of the WASup Scouter server bundle: prints Running or Stopped.
cd "$(dirname "$0")/.." || exit 1
for f in *.scouter; do
	if [ -f "$f" ] && kill -0 "${f%.scouter}" 2>/dev/null; then
		echo Running
		exit 0
	fi
done
echo Stopped
