<?xml version="1.0" encoding="UTF-8"?>
<Context>
    <WatchedResource>WEB-INF/web.xml</WatchedResource>
<#list dsList! as ds>
    <Resource name="${ds.jndiName}" auth="Container" type="javax.sql.DataSource"
              driverClassName="${ds.driverClassName}" url="${ds.jdbcUrl}"
              username="${ds.username}" password="${ds.password}"<#if ds.validationQuery?has_content>
              validationQuery="${ds.validationQuery}"</#if><#if ds.initialSize??>
              initialSize="${ds.initialSize?c}"</#if><#if ds.maxTotal??>
              maxTotal="${ds.maxTotal?c}"</#if><#if ds.maxIdle??>
              maxIdle="${ds.maxIdle?c}"</#if><#if ds.minIdle??>
              minIdle="${ds.minIdle?c}"</#if><#if ds.maxWait??>
              maxWaitMillis="${ds.maxWait?c}"</#if> />
</#list>
</Context>
