#!/bin/sh
# Stands in for the reload.sh of a WASup "nginx" instance: nginx rereads its configuration.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
exec "$ENGINE_HOME/bin/nginx" -p "$PWD/" -c conf/nginx.conf -e logs/error.log -s reload < /dev/null
