package com.cynotor.wasup.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.AlertRepository;
import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ConfigFileRepository;
import com.cynotor.wasup.api.repository.EngineRepository;
import com.cynotor.wasup.api.repository.HostMonitorRepository;
import com.cynotor.wasup.api.repository.HostRepository;
import com.cynotor.wasup.api.repository.HostsEnginesRepository;
import com.cynotor.wasup.api.repository.ScouterServerRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.repository.WebServerRepository;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.ConfigFile;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.HostMonitor;
import com.cynotor.wasup.common.domain.ScouterServer;
import com.cynotor.wasup.common.domain.enums.EngineType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Batch registration from a workbook, and purging of the history, alarm and monitoring tables.
 */
class BatchAndPurgeJobTest extends JobTestSupport {

    private static final String[] WAS_COLUMNS = {"ip_address", "domain_id", "engine_id", "name", "java_home", "install_path",
            "port_offset", "http_port", "ajp_port", "shutdown_port", "rmi_port", "session_timeout"};

    @Autowired
    private EngineRepository engineRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostsEnginesRepository hostsEnginesRepository;

    @Autowired
    private WebServerRepository webServerRepository;

    @Autowired
    private AppServerRepository appServerRepository;

    @Autowired
    private SessionServerRepository sessionServerRepository;

    @Autowired
    private ScouterServerRepository scouterServerRepository;

    @Autowired
    private ConfigFileRepository configFileRepository;

    @Autowired
    private AlertRepository alertRepository;

    @Autowired
    private HostMonitorRepository hostMonitorRepository;

    private static void sheet(XSSFWorkbook workbook, String name, String[] columns, Object[]... rows) {
        XSSFSheet sheet = workbook.createSheet(name);
        Object[][] all = new Object[rows.length + 1][];
        all[0] = columns;
        System.arraycopy(rows, 0, all, 1, rows.length);

        for (int r = 0; r < all.length; r++) {
            XSSFRow row = sheet.createRow(r);
            for (int c = 0; c < all[r].length; c++) {
                if (all[r][c] instanceof Number) {
                    row.createCell(c).setCellValue(((Number) all[r][c]).doubleValue());
                } else {
                    row.createCell(c).setCellValue((String) all[r][c]);
                }
            }
        }
    }

    private Map<String, Object> upload(XSSFWorkbook workbook) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);

        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("template", new ByteArrayResource(out.toByteArray()) {
            @Override
            public String getFilename() {
                return "servers.xlsx";
            }
        });

        return post("/api/admin/batch", form);
    }

    private long hostId(String ipAddress) {
        return hostRepository.findByIpAddress(ipAddress).get(0).getId();
    }

    @Test
    void batchRegistersHostsAndServersFromSixSheets() throws IOException {
        long web = ConfigFileJobTest.engine(engineRepository, "Apache HTTP Server", EngineType.WS).getId();
        long was = ConfigFileJobTest.engine(engineRepository, "wasup-9.0", EngineType.WAS).getId();
        long ss = ConfigFileJobTest.engine(engineRepository, "dolly", EngineType.SS).getId();
        long apm = ConfigFileJobTest.engine(engineRepository, "scouter", EngineType.APM).getId();

        XSSFWorkbook workbook = new XSSFWorkbook();
        sheet(workbook, "hosts", new String[]{"ip_address", "name", "port", "username", "password", "sudoer_yn", "agent_install_path"},
                new Object[]{"10.14.0.1", "batch-1", 22, "wasup", "pw", "N", "/opt/wasup"},
                new Object[]{"10.14.0.2", "batch-2", 22, "wasup", "pw", "N", "/opt/wasup"});
        sheet(workbook, "hosts_engines", new String[]{"ip_address", "engine_id", "install_path"},
                new Object[]{"10.14.0.1", was, "/opt/engines/wasup-9.0"});
        sheet(workbook, "web_servers", new String[]{"ip_address", "domain_id", "engine_id", "name", "install_path", "http_port", "ssl_port", "document_root"},
                new Object[]{"10.14.0.1", 1, web, "web-1", "/opt/web-1", 80, 443, "/var/www"});
        sheet(workbook, "was_servers", WAS_COLUMNS,
                new Object[]{"10.14.0.1", 1, was, "was-1", "/usr/lib/jvm/java", "/opt/was-1", 0, 8080, 8009, 8005, 9001, 30},
                new Object[]{"10.14.0.2", 1, was, "was-2", "/usr/lib/jvm/java", "/opt/was-2", 0, 8080, 8009, 8005, 9001, 30});
        sheet(workbook, "session_servers", new String[]{"ip_address", "cluster_id", "engine_id", "name", "java_home", "install_path", "hotrod_port", "jgroups_port", "rmi_port"},
                new Object[]{"10.14.0.2", 1, ss, "ss-1", "/usr/lib/jvm/java", "/opt/ss-1", 11222, 7800, 9002});
        sheet(workbook, "scouter_servers", new String[]{"ip_address", "engine_id", "name", "install_path", "tcp_port", "udp_port"},
                new Object[]{"10.14.0.2", apm, "scouter-1", "/opt/scouter", 6100, 6100});

        Map<String, Object> result = upload(workbook);

        assertEquals("success", result.get("status"), String.valueOf(result.get("message")));
        long host1 = hostId("10.14.0.1");
        long host2 = hostId("10.14.0.2");
        assertEquals(1, hostsEnginesRepository.findByHostId(host1).size());
        assertEquals(5, configFileRepository.findByWebServerId(webServerRepository.findByHostId(host1).get(0).getId()).size());
        assertEquals(3, configFileRepository.findByWebAppServerId(appServerRepository.findByHostId(host1).get(0).getId()).size());
        assertEquals(3, configFileRepository.findByWebAppServerId(appServerRepository.findByHostId(host2).get(0).getId()).size());
        assertEquals(2, configFileRepository.findBySessionServerId(sessionServerRepository.findByHostId(host2).get(0).getId()).size());

        ScouterServer scouter = scouterServerRepository.findByHostId(host2).get(0);
        assertEquals("10.14.0.2", scouter.getIpAddress());
        List<ConfigFile> scouterFiles = configFileRepository.findByScouterServerId(scouter.getId());
        assertEquals(8, scouterFiles.size());
        assertTrue(scouterFiles.stream().allMatch(f -> f.getFilePath().startsWith("/opt/scouter/")));
    }

    @Test
    void batchRefusesASheetMissingARequiredColumn() throws IOException {
        long was = ConfigFileJobTest.engine(engineRepository, "wasup-9.0", EngineType.WAS).getId();
        String[] columns = Arrays.stream(WAS_COLUMNS).filter(c -> !"install_path".equals(c)).toArray(String[]::new);

        XSSFWorkbook workbook = new XSSFWorkbook();
        sheet(workbook, "hosts", new String[]{"ip_address", "name", "port"}, new Object[]{"10.14.0.3", "batch-3", 22});
        sheet(workbook, "hosts_engines", new String[]{"ip_address"});
        sheet(workbook, "web_servers", new String[]{"ip_address"});
        sheet(workbook, "was_servers", columns, new Object[]{"10.14.0.3", 1, was, "was-3", "/usr/lib/jvm/java", 0, 8080, 8009, 8005, 9001, 30});
        sheet(workbook, "session_servers", new String[]{"ip_address"});
        sheet(workbook, "scouter_servers", new String[]{"ip_address"});

        Map<String, Object> result = upload(workbook);

        assertEquals("fail", result.get("status"));
        assertTrue(((String) result.get("message")).startsWith("Can NOT batch register."), (String) result.get("message"));
        assertTrue(hostRepository.findByIpAddress("10.14.0.3").isEmpty());
    }

    private XSSFWorkbook hostsOnly(String... ipAddresses) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        sheet(workbook, "hosts", new String[]{"ip_address", "name", "port"},
                Arrays.stream(ipAddresses).map(ip -> new Object[]{ip, "batch-" + ip, 22}).toArray(Object[][]::new));
        for (String name : new String[]{"hosts_engines", "web_servers", "was_servers", "session_servers", "scouter_servers"}) {
            sheet(workbook, name, new String[]{"ip_address"});
        }
        return workbook;
    }

    @Test
    void batchWithAnExistingHostSavesNothing() throws IOException {
        assertEquals("success", upload(hostsOnly("10.14.0.5")).get("status"));

        Map<String, Object> result = upload(hostsOnly("10.14.0.4", "10.14.0.5"));

        assertEquals("fail", result.get("status"));
        assertTrue(hostRepository.findByIpAddress("10.14.0.4").isEmpty());
    }

    private History history() {
        History history = new History();
        history.setProcessUUID(UUID.randomUUID().toString());
        history.setCode(111);
        history.setTitle("purge test");
        history.setStatusCode("Success");
        history.setCreateDate(new Date());

        return historyRepository.save(history);
    }

    @Test
    void purgeHistoryKeepsTheLastRows() {
        history();
        List<Long> last = List.of(history().getId(), history().getId());

        Map<String, Object> result = delete("/api/admin/table?table=HISTORY&remainRows=2");

        assertEquals("success", result.get("status"), String.valueOf(result.get("message")));
        assertEquals(last, historyRepository.findAll().stream().map(History::getId).sorted().collect(Collectors.toList()));
    }

    private Alert alert(Date monitorDate) {
        Alert alert = new Alert();
        alert.setLevel("WARNING");
        alert.setMonitorDate(monitorDate);

        return alertRepository.save(alert);
    }

    private HostMonitor hostMonitor(long hostId, Date monitorDate) {
        HostMonitor monitor = new HostMonitor();
        monitor.setHost(hostRepository.findById(hostId).get());
        monitor.setMonitorDate(monitorDate);

        return hostMonitorRepository.save(monitor);
    }

    @Test
    void purgeAlarmsAndMonitoringKeepsTheLastDays() {
        long hostId = startAgent();
        Date old = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
        long oldAlert = alert(old).getId();
        long newAlert = alert(new Date()).getId();
        long oldMonitor = hostMonitor(hostId, old).getId();
        long newMonitor = hostMonitor(hostId, new Date()).getId();

        assertEquals("success", delete("/api/admin/table?table=ALERT&remainDays=30").get("status"));
        assertEquals("success", delete("/api/admin/table?table=MONITORING&remainDays=14").get("status"));

        assertEquals(List.of(false, true), List.of(alertRepository.existsById(oldAlert), alertRepository.existsById(newAlert)));
        assertEquals(List.of(false, true), List.of(hostMonitorRepository.existsById(oldMonitor), hostMonitorRepository.existsById(newMonitor)));
    }

    @Test
    void monitoringIsKeptAtLeastTwoWeeks() {
        Map<String, Object> byDays = delete("/api/admin/table?table=MONITORING&remainDays=7");
        Map<String, Object> byRows = delete("/api/admin/table?table=MONITORING&remainRows=10");

        assertEquals("Can NOT delete table data. [Reason] : Monitoring data have to remain at least 2 weeks.", byDays.get("message"));
        assertEquals("Can NOT delete table data. [Reason] : Monitoring data can not be delete by remainRows.", byRows.get("message"));
    }
}
