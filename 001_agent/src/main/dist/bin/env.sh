# Settings of the agent's scripts: the API server's host:port as this host reaches it, and the
# Java and JVM options to run the agent with (java on the PATH when JAVA_HOME is empty).
WASUP_MANAGER_URL=localhost:8080
JAVA_HOME=
JAVA_OPTS=
