package com.cynotor.wasup.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynotor.wasup.common.model.SystemStatus;

import org.junit.jupiter.api.Test;

class SigarUtilTest {

    @Test
    void readsTheSystemStatusOfThisMachine() throws Exception {
        SystemStatus status = SigarUtil.getSystemStatus(7L);

        assertEquals(7L, status.getHostId());

        double combined = status.getCpuUsage().getCombined();
        assertTrue(combined >= 0 && combined <= 100, "cpu " + combined);

        assertTrue(status.getMemoryUsage().getTotal() > 0);
        assertTrue(status.getMemoryUsage().getUsed() <= status.getMemoryUsage().getTotal());

        assertNotNull(status.getNetworkUsage().getListeningPorts());

        assertNotNull(status.getDiskUsage());
        assertTrue(status.getDiskUsage().getTotal() > 0);
        assertFalse(status.getDiskUsage().getDiskUsageList().isEmpty());
    }
}
