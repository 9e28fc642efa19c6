# Stands in for the env.sh of a WASup "apache" instance: the engine it runs on, and the SSL port
# of the Listen line in conf/httpd-ssl.conf, which that file's virtual host reads.
ENGINE_HOME=@ENGINE_HOME@
SSL_PORT=$(sed -n 's/^Listen //p' conf/httpd-ssl.conf)
export SSL_PORT
