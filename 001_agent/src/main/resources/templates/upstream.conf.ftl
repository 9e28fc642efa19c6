upstream backend {
<#list serverList as server>
    server ${server.ip}:${server.port};
</#list>
}
