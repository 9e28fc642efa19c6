#!/bin/sh
# Stands in for the start.sh of the WASup session server (Dolly) bundle: starts the engine's
# stand-in server in the background on conf/dolly.properties, with JMX on the RMI port. Its output
# goes to logs/<node name>.out, the file the API's log view tails.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
if [ -f logs/dolly.pid ] && kill -0 "$(cat logs/dolly.pid)" 2>/dev/null; then
	echo "Dolly is already running." >&2
	exit 1
fi
mkdir -p logs
nohup "$JAVA_HOME/bin/java" $CUSTOM_JVM_OPTIONS -Ddolly.node.name="$CLUSTER_NODE_NAME" \
	-Dcom.sun.management.jmxremote.port="$RMI_PORT" -Dcom.sun.management.jmxremote.rmi.port="$RMI_PORT" \
	-Dcom.sun.management.jmxremote.host=127.0.0.1 -Djava.rmi.server.hostname=127.0.0.1 \
	-Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false \
	"$DOLLY_HOME/lib/Dolly.java" conf/dolly.properties > "logs/$CLUSTER_NODE_NAME.out" 2>&1 < /dev/null &
echo $! > logs/dolly.pid
