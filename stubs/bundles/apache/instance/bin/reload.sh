#!/bin/sh
# Stands in for the reload.sh of a WASup "apache" instance: httpd rereads its configuration.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
exec "$ENGINE_HOME/bin/httpd" -d "$PWD" -f conf/httpd.conf -k graceful < /dev/null
