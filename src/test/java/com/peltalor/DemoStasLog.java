package com.peltalor;

import com.peltalor.util.dingo.MessageLogger;
import com.peltalor.util.dingo.MessageLogger.LogMessageTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * A STAS message log for the log players: the recorded demo log (records 0-16, the demo reference
 * data) as comms.log in a new directory, followed by the given messages logged as received.
 */
public final class DemoStasLog {

    private DemoStasLog() {
    }

    public static File dir(TemporaryFolder folder, String... received) throws IOException {
        // A fresh folder on each call, so tests never share a log.
        File dir = folder.newFolder();
        File log = new File(dir, "comms.log");
        // Files.copy fails when the target exists. The new folder guarantees it does not.
        try (InputStream in = DemoStasLog.class.getResourceAsStream("/com/peltalor/util/demo/demo.stas")) {
            Files.copy(in, log.toPath());
        }
        // Opened for appending, so the messages follow the recorded records rather than replace
        // them.
        try (OutputStream out = new FileOutputStream(log, true)) {
            MessageLogger logger = new MessageLogger(out, "stas");
            for (String message : received) {
                logger.log(message, LogMessageTag.RECEIVED_MESSAGE);
            }
        }
        return dir;
    }
}
