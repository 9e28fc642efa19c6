# Stands in for the env.sh of the WASup session server (Dolly) bundle. The agent fills in the
# values (SS_INSTANCE_INSTALL/UPDATE). DOLLY_HOME is the engine.
export JAVA_HOME=
export DOLLY_HOME=
export CLUSTER_NODE_NAME=
export RMI_PORT=
export CUSTOM_JVM_OPTIONS=
