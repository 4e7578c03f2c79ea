/*
 * formatMillis renders h:mm:ss.mmm, so 61005 ms becomes "0:01:01.005".
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeFormatTest {

    @Test
    void millisecondsArePaddedToThreeDigits() {
        assertEquals("0:01:01.005", TimeFormat.formatMillis(61005));
    }
}
