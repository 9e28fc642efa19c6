#!/bin/sh
# Stands in for the shutdown.sh of the WASup app server bundle: stops Tomcat through its shutdown
# port, and kills it if it has not ended after 20 seconds.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
exec sh "$CATALINA_HOME/bin/catalina.sh" stop 20 -force > /dev/null 2>&1 < /dev/null
