#!/bin/sh
# Restarts the agent. The agent runs it on AGENT_RESTART through its helper mode:
#   java -jar lib/wasup-agent.jar restart <home>
sh "$(dirname "$0")/kill.sh"
sh "$(dirname "$0")/start.sh"
