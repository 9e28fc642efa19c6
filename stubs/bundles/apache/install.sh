#!/bin/sh
# Stands in for the install.sh of the WASup "apache" bundle, which ran Apache httpd with mod_jk.
# This one uses Debian's apache2 and libapache2-mod-jk. The agent runs it two ways:
#   install.sh <engineHome>                                            sets up the engine home
#   install.sh <engineHome> <installPath> <documentRoot> <httpPort> <sslPort>   sets up an instance
# An instance runs as the current user (www-data when that is root).
DIR=$(cd "$(dirname "$0")" && pwd)

if [ ! -x /usr/sbin/apache2 ] || [ ! -f /usr/lib/apache2/modules/mod_jk.so ]; then
	echo "Debian's apache2 and libapache2-mod-jk must be installed." >&2
	exit 1
fi

if [ $# -eq 1 ]; then
	mkdir -p "$1/bin" && cp "$DIR/bin/httpd" "$1/bin/httpd" && chmod 755 "$1/bin/httpd"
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
mkdir -p logs conf/acl conf/ssl
for f in bin/env.sh conf/httpd.conf conf/httpd-ssl.conf conf/modjk/mod_jk.conf; do
	sed -i -e "s|@ENGINE_HOME@|$ENGINE_HOME|g" -e "s|@INSTALL_PATH@|$INSTALL_PATH|g" \
		-e "s|@DOC_ROOT@|$DOC_ROOT|g" -e "s|@HTTP_PORT@|$4|g" -e "s|@SSL_PORT@|$5|g" \
		-e "s|@RUN_USER@|$RUN_USER|g" -e "s|@RUN_GROUP@|$RUN_GROUP|g" "$f" || exit 1
done
chmod 755 bin/*.sh
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
	-keyout conf/ssl/server.key -out conf/ssl/server.crt > /dev/null 2>&1
