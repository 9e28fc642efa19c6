<#list patternList as pattern>
${pattern.name}
</#list>
