# Stands in for the env.sh of a WASup "apache" instance: the engine it runs on.
ENGINE_HOME=@ENGINE_HOME@
