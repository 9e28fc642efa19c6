# Stands in for bin/setenv.sh of the WASup @PRODUCT@ bundle, read by bin/start.sh. The agent sets
# Java home and heap (ATLASSIAN_ENGINE_INSTALL/UPDATE).
JAVA_HOME=
JVM_MINIMUM_MEMORY=384m
JVM_MAXIMUM_MEMORY=768m
