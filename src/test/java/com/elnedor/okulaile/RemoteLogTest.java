/*
 * Checks that ElneDorLoggerHelpers posts records to the stub server's log list only when
 * MainApplication._isAndroidEmulator is set. The record comes either from a real sign-in or from
 * direct Info and Error calls, and Info and Error carry levels 2 and 4.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;

import com.elnedor.okulaile.Helpers.ElneDorLoggerHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubserver.StubServer;

/** Job 20: ElneDorLoggerHelpers sends records to the log API only on an emulator. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {

    @Test
    public void emulatorLogonReachesTheLogApi() {
        StubServer server = TestSupport.server();
        MainApplication._isAndroidEmulator = true;
        TestSupport.signIn();
        // The sign-in task's success record is the marker. Records arrive asynchronously, so the
        // test waits for it before reading it.
        TestSupport.waitFor(() -> find(server, "Logon2ActivityStep3Fragment OkulAileAuthTask onSuccess.") != null);
        Map<String, Object> record = find(server, "Logon2ActivityStep3Fragment OkulAileAuthTask onSuccess.");
        assertEquals("log", record.get("Type"));
        // Numbers in the stored records are doubles, so levels are compared as 2.0 and 4.0.
        assertEquals(2.0, record.get("Level"));
    }

    @Test
    public void levelsAndTheEmulatorSwitch() {
        StubServer server = TestSupport.server();
        ElneDorLoggerHelpers logger = new ElneDorLoggerHelpers(RuntimeEnvironment.getApplication());
        logger.Info("kapalı bilgi");
        logger.Error("kapalı hata");
        // settle gives any sends a chance to arrive before the test checks that none did.
        TestSupport.settle();
        assertEquals(0, server.Logs.size());

        MainApplication._isAndroidEmulator = true;
        // A new logger is built after the flag is set, so the check holds whether the flag is read
        // at construction or on each call.
        logger = new ElneDorLoggerHelpers(RuntimeEnvironment.getApplication());
        logger.Info("açık bilgi");
        logger.Error("açık hata");
        TestSupport.waitFor(() -> server.Logs.size() == 2);
        assertEquals(2.0, find(server, "açık bilgi").get("Level"));
        assertEquals(4.0, find(server, "açık hata").get("Level"));
    }

    private static Map<String, Object> find(StubServer server, String message) {
        // The server's lock is held while walking Logs, which may still be growing while waitFor
        // polls.
        synchronized (server) {
            for (Map<String, Object> record : server.Logs)
                if (message.equals(record.get("Message")) && message.equals(record.get("Title"))) return record;
        }
        return null;
    }
}
