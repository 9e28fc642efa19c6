package com.cynotor.wasup.api.controller.helper;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cynotor.wasup.common.model.WasupMessage;

import org.junit.jupiter.api.Test;

class CommandResultHelperTest {

    @Test
    void repliesComeBackInArrivalOrderPerUuid() {
        WasupMessage first = new WasupMessage(16);
        WasupMessage second = new WasupMessage(16);
        WasupMessage other = new WasupMessage(16);

        CommandResultHelper.setResult("uuid-a", first);
        CommandResultHelper.setResult("uuid-b", other);
        CommandResultHelper.setResult("uuid-a", second);

        assertSame(first, CommandResultHelper.getResult("uuid-a"));
        assertSame(second, CommandResultHelper.getResult("uuid-a"));
        assertNull(CommandResultHelper.getResult("uuid-a"));
        assertSame(other, CommandResultHelper.getResult("uuid-b"));
        assertNull(CommandResultHelper.getResult("uuid-unknown"));
    }
}
