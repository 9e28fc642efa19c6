# Stands in for the env.sh of the WASup app server bundle. The agent fills in the values below
# (WAS_INSTANCE_INSTALL/UPDATE) and turns the three agent lines at the end on or off.
# The CATALINA_HOME is the engine (Tomcat 9), CATALINA_BASE this instance.
export JAVA_HOME=
export SERVER_NAME=
export CATALINA_HOME=
export CATALINA_BASE=
export PORT_OFFSET=
export COMP_USER=
export JVM_ROUTE=
CUSTOM_HTTP_PORT=8080
CUSTOM_AJP_PORT=8009
CUSTOM_SHUTDOWN_PORT=8005
CUSTOM_RMI_PORT=9010
CUSTOM_JVM_OPTIONS=

export CATALINA_PID=$CATALINA_BASE/logs/catalina.pid
# The log view of the API tails logs/<server name>.out.
export CATALINA_OUT=$CATALINA_BASE/logs/$SERVER_NAME.out

# conf/server.xml reads these; the stop command needs them too.
export JAVA_OPTS="-Dcustom.http.port=$CUSTOM_HTTP_PORT -Dcustom.ajp.port=$CUSTOM_AJP_PORT -Dcustom.shutdown.port=$CUSTOM_SHUTDOWN_PORT -Djvm.route=$JVM_ROUTE"

# JMX on the RMI port, localhost only, without authentication or SSL (the agent's JVM monitoring).
export CATALINA_OPTS="$CUSTOM_JVM_OPTIONS -Dcom.sun.management.jmxremote -Dcom.sun.management.jmxremote.port=$CUSTOM_RMI_PORT -Dcom.sun.management.jmxremote.rmi.port=$CUSTOM_RMI_PORT -Dcom.sun.management.jmxremote.host=127.0.0.1 -Djava.rmi.server.hostname=127.0.0.1 -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false"

#export JAVA_OPTS="$JAVA_OPTS -javaagent:${CATALINA_HOME}/scouter/scouter.agent.jar"
#export JAVA_OPTS="$JAVA_OPTS -Dscouter.config=${CATALINA_BASE}/scouter/conf/scouter.conf"
#export JAVA_OPTS="$JAVA_OPTS -javaagent:$CATALINA_HOME/dolly/core-1.0.0-SNAPSHOT.jar"
