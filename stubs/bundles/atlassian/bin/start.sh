#!/bin/sh
# Stands in for the start.sh of the WASup @PRODUCT@ bundle: starts the stand-in server in the
# background on bin/setenv.sh and conf/server.xml.
cd "$(dirname "$0")/.." || exit 1
if [ -f logs/server.pid ] && kill -0 "$(cat logs/server.pid)" 2>/dev/null; then
	echo "@PRODUCT@ is already running." >&2
	exit 1
fi
. bin/setenv.sh
if [ -n "$JAVA_HOME" ]; then JAVA="$JAVA_HOME/bin/java"; else JAVA=java; fi
mkdir -p logs
nohup "$JAVA" -Xms"$JVM_MINIMUM_MEMORY" -Xmx"$JVM_MAXIMUM_MEMORY" lib/Atlassian.java @PRODUCT@ conf/server.xml > logs/catalina.out 2>&1 < /dev/null &
echo $! > logs/server.pid
