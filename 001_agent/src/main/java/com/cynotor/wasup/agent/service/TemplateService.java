/*
 * Generates the configuration files for web and application servers and hands them to
 * CommonServerService for writing. The templated methods build a map-based data model, render a
 * classpath FreeMarker template into a StringWriter and pass the text to writeConfigFile. The
 * access-control methods instead build Apache or nginx directives by hand, after each value passes
 * checkConfigValue. setServerXml and setContextXml also download application archives or driver
 * files from a base URL after writing their XML. The shared FreeMarker Configuration is created in
 * afterPropertiesSet, so the public methods work only after Spring has initialised the bean.
 */
package com.cynotor.wasup.agent.service;

import com.cynotor.wasup.common.domain.Application;
import com.cynotor.wasup.common.domain.Datasource;
import com.cynotor.wasup.common.exception.WasupException;
import com.cynotor.wasup.common.model.LoadBalanceInfo;
import com.cynotor.wasup.common.util.DownloadUtil;
import com.cynotor.wasup.common.util.UnzipUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TemplateService implements InitializingBean {

    private static final Logger logger = LogManager.getLogger(TemplateService.class);

    /**
     * Shared FreeMarker configuration used by every templated method; it stays null until
     * afterPropertiesSet runs.
     */
    private Configuration configuration;

    /**
     * Performs every file write and the directory creation and ownership changes; each generator
     * ends by delegating to it.
     */
    @Autowired
    private CommonServerService commonServerService;

    /**
     * Spring calls this once injection is finished, so the configuration exists before any public
     * method renders a template.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        configuration = new Configuration(Configuration.VERSION_2_3_22);
        // Loading relative to the classpath root means a name such as
        // "templates/workers.properties.ftl" resolves to /templates/workers.properties.ftl on the
        // classpath.
        configuration.setClassForTemplateLoading(TemplateService.class, "/");
    }

    /**
     * set workers.properties file.
     * @param loadBalanceInfos
     * @param fileName
     */
    public void setWorkersProperties(List<LoadBalanceInfo> loadBalanceInfos, String fileName) throws WasupException {
        StringWriter writer = null;
        try {
            Template t = configuration.getTemplate("templates/workers.properties.ftl");

            StringBuilder workerNames = new StringBuilder();
            // One map per balanced node, exposed to the template as workerList with keys name, ip
            // and ajpPort.
            List<Map<String, String>> workerList = new ArrayList<Map<String, String>>();
            Map<String, String> workerMap = null;
            // Counter numbers the workers from 1 in list order, so two entries named "tomcat"
            // become "tomcat-1" and "tomcat-2".
            int i = 0;
            for (LoadBalanceInfo loadBalanceInfo : loadBalanceInfos) {
                workerMap = new HashMap<String, String>();
                workerMap.put("name", loadBalanceInfo.getName() + "-" + (++i));
                workerMap.put("ip", loadBalanceInfo.getIpAddress());
                workerMap.put("ajpPort", Integer.toString(loadBalanceInfo.getAjpPort()));

                // The comma goes in front of every name except the first, giving "a-1,a-2,a-3"
                // with no trailing separator.
                if (!"".equals(workerNames.toString())) {
                    workerNames.append(",");
                }
                workerNames.append(loadBalanceInfo.getName() + "-" + i);

                workerList.add(workerMap);
            }

            // With an empty list no worker is added, and workerNames falls back to "node1" so the
            // template still receives a name.
            if ("".equals(workerNames.toString())) {
                workerNames.append("node1");
            }

            Map<String, Object> dataModel = new HashMap<String, Object>();
            // The StringBuilder is placed in the model as is; the template renders it through
            // FreeMarker's wrapping.
            dataModel.put("workerNames", workerNames);
            dataModel.put("workerList", workerList);

            writer = new StringWriter();
            t.process(dataModel, writer);

            writeConfigFile(fileName, writer.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setWorkersProperties().", e);
            throw new WasupException(e);
        } finally {
            // closeQuietly also accepts null, which covers the case where getTemplate threw before
            // the writer was created.
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * set uriworkermap.properties file.
     * @param patterns
     * @param fileName
     */
    public void setUriworkermapProperties(String patterns, String fileName) throws WasupException {
        StringWriter writer = null;
        try {
            Template t = configuration.getTemplate("templates/uriworkermap.properties.ftl");

            List<Map<String, String>> patternList = new ArrayList<Map<String, String>>();
            Map<String, String> patternMap = null;
            // Null or empty patterns yield an empty list, so the template renders no mapping
            // lines.
            if (!StringUtils.isEmpty(patterns)) {
                // Patterns are split on commas without trimming, so spaces around entries stay in
                // the output.
                String[] ss = patterns.split(",");
                for (String pattern : ss) {
                    patternMap = new HashMap<String, String>();
                    patternMap.put("name", pattern + "=wlb");
                    patternList.add(patternMap);
                }
            }

            Map<String, Object> dataModel = new HashMap<String, Object>();
            dataModel.put("patternList", patternList);

            writer = new StringWriter();
            t.process(dataModel, writer);

            writeConfigFile(fileName, writer.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setUriworkermapProperties().", e);
            throw new WasupException(e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * set default.conf file.
     * @param httpPort
     * @param documentRoot
     * @param patterns
     * @param fileName
     */
    public void setDefaultConf(Integer httpPort, String documentRoot, String patterns, String fileName) throws WasupException {
        StringWriter writer = null;
        try {
            Template t = configuration.getTemplate("templates/default.conf.ftl");

            List<Map<String, String>> patternList = new ArrayList<Map<String, String>>();
            Map<String, String> patternMap = null;
            // Splitting works as in setUriworkermapProperties, but the raw pattern is kept without
            // a worker suffix.
            if (!StringUtils.isEmpty(patterns)) {
                String[] ss = patterns.split(",");
                for (String pattern : ss) {
                    patternMap = new HashMap<String, String>();
                    patternMap.put("name", pattern);
                    patternList.add(patternMap);
                }
            }

            Map<String, Object> dataModel = new HashMap<String, Object>();
            // Integer.toString unboxes httpPort, so a null port raises NullPointerException, which
            // the catch below wraps in WasupException.
            dataModel.put("httpPort", Integer.toString(httpPort));
            dataModel.put("documentRoot", documentRoot);
            dataModel.put("patternList", patternList);

            writer = new StringWriter();
            t.process(dataModel, writer);

            writeConfigFile(fileName, writer.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setDefaultConf().", e);
            throw new WasupException(e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * set ssl.conf file.
     * @param sslPort
     * @param documentRoot
     * @param patterns
     * @param fileName
     */
    public void setSslConf(Integer sslPort, String documentRoot, String patterns, String fileName) throws WasupException {
        StringWriter writer = null;
        try {
            Template t = configuration.getTemplate("templates/ssl.conf.ftl");

            List<Map<String, String>> patternList = new ArrayList<Map<String, String>>();
            Map<String, String> patternMap = null;
            if (!StringUtils.isEmpty(patterns)) {
                String[] ss = patterns.split(",");
                for (String pattern : ss) {
                    patternMap = new HashMap<String, String>();
                    patternMap.put("name", pattern);
                    patternList.add(patternMap);
                }
            }

            Map<String, Object> dataModel = new HashMap<String, Object>();
            // Same unboxing rule as setDefaultConf: a null sslPort ends in WasupException.
            dataModel.put("sslPort", Integer.toString(sslPort));
            dataModel.put("documentRoot", documentRoot);
            dataModel.put("patternList", patternList);

            writer = new StringWriter();
            t.process(dataModel, writer);

            writeConfigFile(fileName, writer.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setSslConf().", e);
            throw new WasupException(e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * set upstream.conf file.
     * @param loadBalanceInfos
     * @param fileName
     */
    public void setUpstreamConf(List<LoadBalanceInfo> loadBalanceInfos, String fileName) throws WasupException {
        StringWriter writer = null;
        try {
            // Each LoadBalanceInfo becomes one server entry with its IP and HTTP port, not the AJP
            // port used by setWorkersProperties.
            Template t = configuration.getTemplate("templates/upstream.conf.ftl");

            List<Map<String, String>> serverList = new ArrayList<Map<String, String>>();
            Map<String, String> serverMap = null;
            for (LoadBalanceInfo loadBalanceInfo : loadBalanceInfos) {
                serverMap = new HashMap<String, String>();
                serverMap.put("ip", loadBalanceInfo.getIpAddress());
                serverMap.put("port", Integer.toString(loadBalanceInfo.getHttpPort()));

                serverList.add(serverMap);
            }

            if (serverList.size() == 0) {
                serverMap = new HashMap<String, String>();
                serverMap.put("ip", "127.0.0.1");
                serverMap.put("port", "8080");

                serverList.add(serverMap);
            }

            Map<String, Object> dataModel = new HashMap<String, Object>();
            dataModel.put("serverList", serverList);

            writer = new StringWriter();
            t.process(dataModel, writer);

            writeConfigFile(fileName, writer.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setUpstreamConf().", e);
            throw new WasupException(e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * set server.xml file.
     * @param filePath
     * @param downloadUrl
     * @param appList
     */
    public void setServerXml(String filePath, String downloadUrl, List<Application> appList) throws WasupException {
        StringWriter writer = null;
        try {
            // The target path is derived from filePath as its conf/server.xml, with separators
            // converted to the running platform's form.
            String serverFilePath = FilenameUtils.separatorsToSystem(filePath + "/conf/server.xml");

            Template t = configuration.getTemplate("templates/server.xml.ftl");

            Map<String, List<Application>> dataModel = new HashMap<String, List<Application>>();
            // A null appList is passed to the template unchanged; only the download loop below
            // checks for null.
            dataModel.put("appList", appList);

            writer = new StringWriter();
            t.process(dataModel, writer);

            // server.xml is written before any application is fetched, so a download or unzip
            // failure in the loop leaves the new server.xml in place.
            writeConfigFile(serverFilePath, writer.toString());

            if (appList != null) {
                String targetFile;
                for (Application application : appList) {
                    // The archive URL is the base URL concatenated with the application's file
                    // path, so downloadUrl must include any separator needed between them; the
                    // file goes to the JVM temporary directory.
                    targetFile = DownloadUtil.download(downloadUrl + application.getFilePath(), System.getProperty("java.io.tmpdir"));
                    commonServerService.createDirectory(application.getDocBase());
                    // The docBase is created and handed to the user running this JVM before
                    // extraction.
                    commonServerService.changeOwnerAndGroup(application.getDocBase(), System.getProperty("user.name"));
                    UnzipUtil.unzip(targetFile, application.getDocBase(), false);
                }
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setServerXml().", e);
            throw new WasupException(e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * set context.xml file.
     * @param filePath
     * @param downloadUrl
     * @param dsList
     * @param version
     */
    public void setContextXml(String filePath, String downloadUrl, List<Datasource> dsList, String version) throws WasupException {
        StringWriter writer = null;
        try {
            String contextFilePath = FilenameUtils.separatorsToSystem(filePath + "/conf/context.xml");
            String libPath = FilenameUtils.separatorsToSystem(filePath + "/lib");

            Template t = null;
            // Only the exact strings "7.0" and "8.5" pick a version-specific template; anything
            // else, including null, uses context.xml.ftl.
            if ("7.0".equals(version)) {
                t = configuration.getTemplate("templates/context-7.0.xml.ftl");
            } else if ("8.5".equals(version)) {
                t = configuration.getTemplate("templates/context-8.5.xml.ftl");
            } else {
                t = configuration.getTemplate("templates/context.xml.ftl");
            }

            Map<String, List<Datasource>> dataModel = new HashMap<String, List<Datasource>>();
            dataModel.put("dsList", dsList);

            writer = new StringWriter();
            t.process(dataModel, writer);

            writeConfigFile(contextFilePath, writer.toString());

            // Driver files are downloaded straight into the server's lib directory, one per
            // datasource, after context.xml has been written.
            if (dsList != null) {
                for (Datasource datasource : dsList) {
                    DownloadUtil.download(downloadUrl + datasource.getDriverFilePath(), libPath);
                }
            }
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setContextXml().", e);
            throw new WasupException(e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * setApacheIpConf.
     * @param installPath
     * @param ipList
     */
    public void setApacheIpConf(String installPath, List<String> ipList) throws WasupException {
        // Builds conf/acl/ip.conf, which marks matching clients with the acl_ip variable consumed
        // by setApacheLocationConf.
        StringBuilder sb = new StringBuilder();
        try {
            String configFilePath = FilenameUtils.separatorsToSystem(installPath + "/conf/acl/ip.conf");

            for (String ip : ipList) {
                // Validation runs before the CIDR suffix is added; a rejected value throws
                // IllegalArgumentException, which the catch wraps in WasupException and nothing is
                // written.
                checkConfigValue(ip, IP_FORBIDDEN_CHARS);
                if (ip.indexOf("/") < 0) {
                    if (ip.equals("0.0.0.0")) {
                        ip += "/0";
                    } else if (ip.endsWith(".0.0.0")) {
                        ip += "/8";
                    } else if (ip.endsWith(".0.0")) {
                        ip += "/16";
                    } else if (ip.endsWith(".0")) {
                        ip += "/24";
                    } else {
                        ip += "/32";
                    }
                }

                sb.append("SetEnvIfExpr \"-R '").append(ip).append("'\" acl_ip").append(System.getProperty("line.separator"));
            }

            writeConfigFile(configFilePath, sb.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setApacheIpConf().", e);
            throw new WasupException(e);
        }
    }

    /**
     * setApacheDomainConf.
     * @param installPath
     * @param domainList
     */
    public void setApacheDomainConf(String installPath, List<String> domainList) throws WasupException {
        // Builds conf/acl/domain.conf, setting acl_domain when the Referer header matches a listed
        // value.
        StringBuilder sb = new StringBuilder();
        try {
            String configFilePath = FilenameUtils.separatorsToSystem(installPath + "/conf/acl/domain.conf");

            for (String domain : domainList) {
                // Domains only need to stay inside the surrounding double quotes, so only double
                // quotes and control characters are rejected.
                checkConfigValue(domain, QUOTED_FORBIDDEN_CHARS);
                sb.append("SetEnvIf Referer \"").append(domain).append("\" acl_domain").append(System.getProperty("line.separator"));
            }

            writeConfigFile(configFilePath, sb.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setApacheDomainConf().", e);
            throw new WasupException(e);
        }
    }

    /**
     * setApacheLocationConf.
     * @param installPath
     * @param order
     * @param ipList
     * @param domainList
     */
    public void setApacheLocationConf(String installPath, String order, List<String> ipList, List<String> domainList) throws WasupException {
        // Builds conf/acl/location.conf from the acl_ip and acl_domain variables set by the
        // ip.conf and domain.conf generators; a null order, ipList or domainList raises
        // NullPointerException, which is wrapped in WasupException.
        StringBuilder sb = new StringBuilder();
        try {
            String configFilePath = FilenameUtils.separatorsToSystem(installPath + "/conf/acl/location.conf");

            sb.append("<Location />").append(System.getProperty("line.separator"));
            sb.append("    <RequireAny>").append(System.getProperty("line.separator"));
            sb.append("        <RequireAll>").append(System.getProperty("line.separator"));
            // In allow mode every Require line must hold inside RequireAll, so a client needs
            // acl_ip and also acl_domain when both lists are non-empty; the "Require all denied"
            // line is emitted commented out.
            if (order.equals("allow")) {
                sb.append("            #Require all denied").append(System.getProperty("line.separator"));
                if (ipList.size() > 0) {
                    sb.append("            Require env acl_ip").append(System.getProperty("line.separator"));
                }
                if (domainList.size() > 0) {
                    sb.append("            Require env acl_domain").append(System.getProperty("line.separator"));
                }
            } else {
                sb.append("            Require all granted").append(System.getProperty("line.separator"));
                if (ipList.size() > 0) {
                    sb.append("            Require not env acl_ip").append(System.getProperty("line.separator"));
                }
                if (domainList.size() > 0) {
                    sb.append("            Require not env acl_domain").append(System.getProperty("line.separator"));
                }
            }
            sb.append("        </RequireAll>").append(System.getProperty("line.separator"));
            sb.append("    </RequireAny>").append(System.getProperty("line.separator"));
            sb.append("</Location>").append(System.getProperty("line.separator"));

            writeConfigFile(configFilePath, sb.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setApacheDomainConf().", e);
            throw new WasupException(e);
        }
    }

    /**
     * setNginxIpConf.
     * @param installPath
     * @param order
     * @param ipList
     * @throws WasupException
     */
    public void setNginxIpConf(String installPath, String order, List<String> ipList) throws WasupException {
        // Writes conf.d/acl/ip.conf with one allow or deny directive per address; nginx applies
        // these rules in the order they are written.
        StringBuilder sb = new StringBuilder();
        try {
            String configFilePath = FilenameUtils.separatorsToSystem(installPath + "/conf.d/acl/ip.conf");

            for (String ip : ipList) {
                checkConfigValue(ip, IP_FORBIDDEN_CHARS);
                if (ip.indexOf("/") < 0) {
                    if (ip.equals("0.0.0.0")) {
                        ip += "/0";
                    } else if (ip.endsWith(".0.0.0")) {
                        ip += "/8";
                    } else if (ip.endsWith(".0.0")) {
                        ip += "/16";
                    } else if (ip.endsWith(".0")) {
                        ip += "/24";
                    } else {
                        ip += "/32";
                    }
                }

                if (order.equals("allow")) {
                    sb.append("allow ").append(ip).append(";").append(System.getProperty("line.separator"));
                } else {
                    sb.append("deny ").append(ip).append(";").append(System.getProperty("line.separator"));
                }
            }

            // In allow mode a closing "deny all;" comes after the allow lines so unlisted clients
            // are refused; deny mode ends without a catch-all rule.
            if (order.equals("allow")) {
                sb.append("deny all;").append(System.getProperty("line.separator"));
            }

            writeConfigFile(configFilePath, sb.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setNginxIpConf().", e);
            throw new WasupException(e);
        }
    }

    /**
     * setNginxDomainConf.
     * @param installPath
     * @param order
     * @param domainList
     * @throws WasupException
     */
    public void setNginxDomainConf(String installPath, String order, List<String> domainList) throws WasupException {
        // Writes conf.d/acl/domain.conf as an nginx map from the Referer host to $bad_referer,
        // with the hostnames flag on the map.
        StringBuilder sb = new StringBuilder();
        try {
            String configFilePath = FilenameUtils.separatorsToSystem(installPath + "/conf.d/acl/domain.conf");

            sb.append("map $http_referer $bad_referer {").append(System.getProperty("line.separator"));
            sb.append("    hostnames;").append(System.getProperty("line.separator"));
            // Values are inverted between modes: allow mode defaults to 0 and maps listed domains
            // to 1, deny mode defaults to 1 and maps listed domains to 0.
            if (order.equals("allow")) {
                sb.append("    default 0;").append(System.getProperty("line.separator"));
            } else {
                sb.append("    default 1;").append(System.getProperty("line.separator"));
            }
            for (String domain : domainList) {
                checkConfigValue(domain, QUOTED_FORBIDDEN_CHARS);
                if (order.equals("allow")) {
                    sb.append("    \"").append(domain).append("\" 1;").append(System.getProperty("line.separator"));
                } else {
                    sb.append("    \"").append(domain).append("\" 0;").append(System.getProperty("line.separator"));
                }
            }
            sb.append("}").append(System.getProperty("line.separator"));

            writeConfigFile(configFilePath, sb.toString());
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while execute setNginxIpConf().", e);
            throw new WasupException(e);
        }
    }

    /**
     * write configuration file.
     * @param fileName
     * @param contents
     * @throws Exception
     */
    private void writeConfigFile(String fileName, String contents) throws Exception {
        // Every generated file goes through this single call, so any change to how files are
        // written belongs in CommonServerService.
        commonServerService.writeConfig(fileName, contents);
    }

    /**
     * Rejected characters for addresses: space, single and double quote, semicolon, braces, hash
     * and backslash, so a value cannot break out of the Apache quoting or end an nginx directive.
     */
    private static final String IP_FORBIDDEN_CHARS = " '\";{}#\\";
    private static final String QUOTED_FORBIDDEN_CHARS = "\"";

    /**
     * check that a value contains no line breaks, control characters or the given characters.
     * @param value
     * @param forbidden
     */
    private static void checkConfigValue(String value, String forbidden) {
        if (value == null) {
            return;
        }
        for (int idx = 0; idx < value.length(); idx++) {
            char c = value.charAt(idx);
            if (Character.isISOControl(c) || forbidden.indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid character in configuration value : " + value);
            }
        }
    }

    public static void main(String[] args) {
        List<String> ipList = new ArrayList<String>();
        ipList.add("192.168.4.1");
        ipList.add("192.168.10.0");
        ipList.add("192.168.0.0");
        ipList.add("192.0.0.0");
        ipList.add("0.0.0.0");

        String ip;
        for (String s : ipList) {
            ip = s;

            if (ip.indexOf("/") < 0) {
                if (ip.endsWith("0.0.0.0")) {
                    ip += "/0";
                } else if (ip.endsWith(".0.0.0")) {
                    ip += "/8";
                } else if (ip.endsWith(".0.0")) {
                    ip += "/16";
                } else if (ip.endsWith(".0")) {
                    ip += "/24";
                } else {
                    ip += "/32";
                }
            }

            System.err.println(ip);
        }
    }
}
