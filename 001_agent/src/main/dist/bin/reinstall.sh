#!/bin/sh
# Reinstalls the agent: fetches lib/wasup-agent.jar anew from the API server's repository
# (agent/wasup-agent.jar under its /static/repository/), then restarts it. If the download fails
# the old jar stays. The agent runs it on AGENT_REINSTALL through its helper mode:
#   java -jar lib/wasup-agent.jar reinstall <home>
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
if curl -sf -o lib/wasup-agent.jar.new "http://$WASUP_MANAGER_URL/static/repository/agent/wasup-agent.jar"; then
	mv lib/wasup-agent.jar.new lib/wasup-agent.jar
else
	rm -f lib/wasup-agent.jar.new
fi
sh bin/restart.sh
