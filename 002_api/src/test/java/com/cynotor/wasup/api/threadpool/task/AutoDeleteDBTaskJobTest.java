package com.cynotor.wasup.api.threadpool.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynotor.wasup.api.JobTestSupport;
import com.cynotor.wasup.api.repository.AlertRepository;
import com.cynotor.wasup.common.domain.Alert;
import com.cynotor.wasup.common.domain.History;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class AutoDeleteDBTaskJobTest extends JobTestSupport {

    private static final String PROPERTIES = "wasup.auto.delete.alarm.enabled|wasup.auto.delete.alarm.schedule.hours|wasup.auto.delete.alarm.remain.rows"
            + "|wasup.auto.delete.history.enabled|wasup.auto.delete.history.schedule.hours|wasup.auto.delete.history.remain.rows|wasup.auto.delete.history.remain.days";

    @Autowired
    private AutoDeleteDBTask autoDeleteDBTask;

    @Autowired
    private AlertRepository alertRepository;

    @AfterEach
    void disable() {
        put("/api/admin/settings/properties?properties=" + PROPERTIES + "&values=False|3|100000|False|3|100000|30", null);
    }

    @Test
    void purgesOnlyTheEnabledTablesInTheirHour() {
        Alert alert = new Alert();
        alert.setLevel("WARNING");
        alert.setMonitorDate(new Date());
        alertRepository.save(alert);
        long alerts = alertRepository.count();

        int hour = LocalDateTime.now().getHour();
        put("/api/admin/settings/properties?properties=" + PROPERTIES + "&values=False|" + hour + "|0|True|" + hour + "|1|-1", null);
        List<Long> historyIds = historyRepository.findAll().stream().map(History::getId).sorted(Comparator.reverseOrder()).collect(Collectors.toList());

        ReflectionTestUtils.invokeMethod(autoDeleteDBTask, "runAutoDeleteDB");

        assertEquals(List.of(historyIds.get(0)), historyRepository.findAll().stream().map(History::getId).collect(Collectors.toList()));
        assertEquals(alerts, alertRepository.count());
    }
}
