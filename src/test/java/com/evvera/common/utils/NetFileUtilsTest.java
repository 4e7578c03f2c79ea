/*
 * Checks that NetFileUtils compares versions with missing trailing parts counted as zero, and that
 * saveText reports a failed write as an IOException.
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetFileUtilsTest {

    @Test
    void equalVersionsInAnotherFormAreAtLeastTheMinimum() {
        // "1.0" equals "1" and "1.2" equals "1.2.0", but "1.2" is below "1.2.1".
        assertTrue(NetFileUtils.isVersionAtLeast("1.0", "1"));
        assertTrue(NetFileUtils.isVersionAtLeast("1.2", "1.2.0"));
        assertFalse(NetFileUtils.isVersionAtLeast("1.2", "1.2.1"));
    }

    @Test
    void savingToAFullDiskFails(@TempDir Path dir) throws Exception {
        // Writes to /dev/full fail for lack of space, so saving through this link must end in an
        // IOException.
        Path file = Files.createSymbolicLink(dir.resolve("full.txt"), Path.of("/dev/full"));

        assertThrows(IOException.class, () -> NetFileUtils.saveText(file.toFile(), "saved"));
    }
}
