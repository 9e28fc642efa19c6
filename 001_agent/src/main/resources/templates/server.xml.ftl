<?xml version="1.0" encoding="UTF-8"?>
<#noparse>
<Server port="${custom.shutdown.port}" shutdown="SHUTDOWN">
  <Service name="Catalina">
    <Connector port="${custom.http.port}" protocol="HTTP/1.1" connectionTimeout="20000" />
    <Connector port="${custom.ajp.port}" protocol="AJP/1.3" address="0.0.0.0" secretRequired="false" />

    <Engine name="Catalina" defaultHost="localhost" jvmRoute="${jvm.route}">
</#noparse>
      <Host name="localhost" appBase="webapps" unpackWARs="true" autoDeploy="false">
<#list appList! as app>
        <Context path="${app.context}" docBase="${app.docBase}" />
</#list>
      </Host>
    </Engine>
  </Service>
</Server>
