#!/bin/sh
# Kills the agent that start.sh started.
cd "$(dirname "$0")/.." || exit 1
[ -f bin/agent.pid ] || exit 0
kill -9 "$(cat bin/agent.pid)" 2>/dev/null
rm -f bin/agent.pid
exit 0
