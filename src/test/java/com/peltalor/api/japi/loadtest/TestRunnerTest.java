/*
 * Starts the session server's main on a daemon thread and polls until port 4444 accepts a
 * connection. It then starts the load-test dialog's main with a host and port that cannot be
 * reached, types the server's address into the dialog on the Swing thread, and presses Start Test.
 * The test ends once every table row reads CONNECTED. System properties are shared by the whole
 * process, so when each is set and cleared around the two mains decides what each of them sees.
 */
package com.peltalor.api.japi.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.SessionFactory;
import com.peltalor.stas.sessionServer.StasSessionServer;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.logging.LoggingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.ConnectException;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The load-test dialog against the session server, each started by its own main as the README
 * does. The dialog needs a display (for example xvfb-run); without one the test is skipped.
 */
public class TestRunnerTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dialogLogsItsUsersInToTheSessionServer() throws Exception {
        // Without a display the dialog cannot be shown, so the test is reported as skipped rather
        // than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty(LoggingUtils.LOG_DIR_PROPERTY, folder.newFolder().getPath());
        System.setProperty(DemoContext.DEMO_PROPERTY, "true");
        System.setProperty(SessionFactory.FACTORY_PROPERTY, "com.peltalor.api.demo.DemoSessionFactory");
        System.setProperty(PriceFeedFactory.FACTORY_PROPERTY,
                "com.peltalor.stas.sessionServer.SDemoPriceFeedFactory");
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    StasSessionServer.main(new String[0]);
                } catch (Exception e) {
                    // An exception from the server ends only its own thread. awaitServer then
                    // keeps polling until the 30-second timeout fails the test.
                    throw new RuntimeException(e);
                }
            }
        });
        // A daemon thread does not keep the JVM running if the server's main never returns.
        server.setDaemon(true);
        server.start();
        awaitServer();
        // The server's session has made its demo channel; the dialog's sessions use sockets.
        System.clearProperty(DemoContext.DEMO_PROPERTY);

        // The dialog starts with another address; the server's is typed in, without Enter.
        System.setProperty("loadtest.host", "nohost.invalid");
        System.setProperty("loadtest.port", "1");
        // The finally clears both properties whether or not main throws, so they do not reach
        // later code in the same JVM.
        try {
            TestRunner.main(new String[0]);
        } finally {
            System.clearProperty("loadtest.host");
            System.clearProperty("loadtest.port");
        }
        final Container dialog = dialog();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The first text field in a depth-first search is taken as the host. The port
                // field is the second component of that field's parent, so this depends on the
                // dialog's layout.
                JTextField host = find(dialog, JTextField.class, null);
                host.setText("localhost");
                ((JTextField) host.getParent().getComponent(1)).setText("4444");
                find(dialog, JButton.class, "Start Test").doClick();
            }
        });
        TableModel rows = find(dialog, JTable.class, null).getModel();
        assertEquals("TESTUSER1", rows.getValueAt(0, 0));
        // Polls each row in turn every 20 ms, with no limit of its own beyond the 30-second
        // Timeout rule.
        for (int row = 0; row < rows.getRowCount(); row++) {
            while (!"CONNECTED".equals(rows.getValueAt(row, 1))) {
                Thread.sleep(20);
            }
        }
        assertTrue(String.valueOf(rows.getValueAt(1, 3)).startsWith("tm "));
    }

    /**
     * A ConnectException means nothing is listening yet, so the loop retries every 50 ms. Any
     * other IOException fails the test at once.
     */
    private static void awaitServer() throws InterruptedException {
        while (true) {
            try {
                new Socket("localhost", 4444).close();
                return;
            } catch (java.io.IOException e) {
                if (!(e instanceof ConnectException)) {
                    throw new AssertionError(e);
                }
                Thread.sleep(50);
            }
        }
    }

    private static Container dialog() {
        // Window.getWindows lists the windows the process has created, and the first TestGUI found
        // is taken as the dialog.
        for (Window window : Window.getWindows()) {
            if (window instanceof TestGUI) {
                return (Container) window;
            }
        }
        throw new AssertionError("no load-test dialog");
    }

    /**
     * Searches depth-first and returns the first match. A non-null text is read through a JButton
     * cast, so text is given only when searching for buttons.
     */
    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing matches. Callers dereference the result directly, so a missing
        // component ends in a NullPointerException.
        return null;
    }
}
