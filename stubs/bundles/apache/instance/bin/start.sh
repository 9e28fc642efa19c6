#!/bin/sh
# Stands in for the start.sh of a WASup "apache" instance: starts httpd on conf/httpd.conf.
cd "$(dirname "$0")/.." || exit 1
. bin/env.sh
exec "$ENGINE_HOME/bin/httpd" -d "$PWD" -f conf/httpd.conf -k start < /dev/null
