#!/bin/sh
# Stands in for the start script of the WASup Scouter server bundle: starts the real Scouter
# server (the jars under lib, from Maven Central) in the background on conf/scouter.conf.
cd "$(dirname "$0")/.." || exit 1
for f in *.scouter; do
	if [ -f "$f" ] && kill -0 "${f%.scouter}" 2>/dev/null; then
		echo "Scouter server is already running." >&2
		exit 1
	fi
	rm -f "$f"
done
if [ -n "$JAVA_HOME" ]; then JAVA="$JAVA_HOME/bin/java"; else JAVA=java; fi
mkdir -p logs
# The old JAXB in lib needs its optimized code generation off on Java 17.
nohup "$JAVA" -Xmx512m -Dcom.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize=true \
	-Dscouter.config=conf/scouter.conf -cp "lib/*" scouter.server.Main > nohup.out 2>&1 < /dev/null &
