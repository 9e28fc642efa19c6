#!/bin/sh
# Starts the agent in the background, unless it runs already. The agent's home is the folder
# above this one: lib/wasup-agent.jar, bin/env.sh, and logs/agent.log.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
if [ -f bin/agent.pid ] && kill -0 "$(cat bin/agent.pid)" 2>/dev/null; then
	exit 0
fi
if [ -n "$JAVA_HOME" ]; then JAVA="$JAVA_HOME/bin/java"; else JAVA=java; fi
mkdir -p logs
nohup "$JAVA" $JAVA_OPTS -Dwasup.manager.url="$WASUP_MANAGER_URL" -jar lib/wasup-agent.jar > logs/agent.log 2>&1 < /dev/null &
echo $! > bin/agent.pid
