server {
    listen       ${httpPort};
    root         ${documentRoot};

<#list patternList as pattern>
    location ${pattern.name} {
        proxy_pass http://backend;
    }

</#list>
}
