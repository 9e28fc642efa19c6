#!/bin/sh
# Stands in for the start.sh of the WASup app server bundle: starts Tomcat in the background with
# the engine as CATALINA_HOME and this instance as CATALINA_BASE. The real one tails catalina.out
# unless given "notail"; this one never tails.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
mkdir -p logs temp webapps work
exec sh "$CATALINA_HOME/bin/catalina.sh" start > /dev/null 2>&1 < /dev/null
