#!/bin/sh
# Stands in for the install.sh of the WASup "nginx" bundle. This one uses Debian's nginx. The
# agent runs it two ways:
#   install.sh <engineHome>                                            sets up the engine home
#   install.sh <engineHome> <installPath> <documentRoot> <httpPort> <sslPort>   sets up an instance
# The agent writes the instance's conf.d/{default,ssl,upstream}.conf and conf.d/acl/*.conf.
# An instance's workers run as the current user (www-data when that is root).
DIR=$(cd "$(dirname "$0")" && pwd)

if [ ! -x /usr/sbin/nginx ]; then
	echo "Debian's nginx must be installed." >&2
	exit 1
fi

if [ $# -eq 1 ]; then
	mkdir -p "$1/bin" && cp "$DIR/bin/nginx" "$1/bin/nginx" && chmod 755 "$1/bin/nginx"
	exit $?
fi

if [ $# -ne 5 ]; then
	echo "usage: install.sh <engineHome> [<installPath> <documentRoot> <httpPort> <sslPort>]" >&2
	exit 1
fi

ENGINE_HOME=$1
INSTALL_PATH=$2
DOC_ROOT=$3
if [ "$(id -u)" = 0 ]; then
	RUN_USER=www-data
	RUN_GROUP=www-data
else
	RUN_USER=$(id -un)
	RUN_GROUP=$(id -gn)
fi

mkdir -p "$INSTALL_PATH" "$DOC_ROOT" || exit 1
cp -R "$DIR/instance/." "$INSTALL_PATH/" || exit 1
cd "$INSTALL_PATH" || exit 1
mkdir -p logs temp conf/ssl conf.d/acl
for f in bin/env.sh conf/nginx.conf; do
	sed -i -e "s|@ENGINE_HOME@|$ENGINE_HOME|g" -e "s|@INSTALL_PATH@|$INSTALL_PATH|g" \
		-e "s|@RUN_USER@|$RUN_USER|g" -e "s|@RUN_GROUP@|$RUN_GROUP|g" "$f" || exit 1
done
chmod 755 bin/*.sh
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
	-keyout conf/ssl/server.key -out conf/ssl/server.crt > /dev/null 2>&1
