server {
    listen       ${sslPort} ssl;
    root         ${documentRoot};

    ssl_certificate      ssl/server.crt;
    ssl_certificate_key  ssl/server.key;

<#list patternList as pattern>
    location ${pattern.name} {
        proxy_pass http://backend;
    }

</#list>
}
