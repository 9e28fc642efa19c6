#!/bin/sh
# Stands in for the start.sh of a WASup "nginx" instance: starts nginx on conf/nginx.conf.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
exec "$ENGINE_HOME/bin/nginx" -p "$PWD/" -c conf/nginx.conf -e logs/error.log < /dev/null
