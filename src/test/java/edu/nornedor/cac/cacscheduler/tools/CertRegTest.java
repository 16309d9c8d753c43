/*
 * Drives CertReg through its Swing dialogs: a daemon thread wakes every 300 ms and, on the event
 * thread, records each showing dialog's message, fills its empty text fields from the next queued
 * login and presses its first button. Each test step queues logins in the order the dialogs will
 * ask for them, then checks the exception registerCert throws, the files it leaves and the last
 * message shown. A separate test calls the private fetchFile by reflection with a URL whose stream
 * comes in two pieces.
 */
package edu.nornedor.cac.cacscheduler.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.nornedor.cac.tuc.cacscheduler.globus.ftp.SimpleFTPConnection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * CertReg as a user runs it against stubs/grid, on a display (xvfb-run): a thread answers its
 * dialogs, filling the empty fields of each login dialog with the next of the queued logins.
 */
public class CertRegTest {
    /**
     * One entry per login dialog; pop throws on an empty queue, and that exception, passed back
     * through invokeAndWait, ends the answering thread for good.
     */
    private final Deque<String[]> logins = new ArrayDeque<String[]>();
    private final List<String> messages = new ArrayList<String>();

    private void answerDialogs() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                JOptionPane pane = find(window, JOptionPane.class).get(0);
                messages.add(String.valueOf(pane.getMessage()));
                List<JTextField> fields = find(pane, JTextField.class);
                if (!fields.isEmpty()) {
                    String[] login = logins.pop();
                    int i = 0;
                    for (JTextField field : fields) {
                        // Only empty fields take values, and JPasswordField counts as a
                        // JTextField: for a dialog with filled host and port, then empty user and
                        // password, login[0] goes to user and login[1] to password.
                        if (field.getText().isEmpty()) field.setText(login[i++]);
                    }
                }
                // The first button found is pressed; in an OK_CANCEL pane that is OK.
                find(pane, JButton.class).get(0).doClick();
            }
        }
    }

    /**
     * Depth-first in component order, which fixes the order fields are filled in.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(find((Container) component, type));
        }
        return found;
    }

    /**
     * Null means registerCert finished without throwing.
     */
    private Exception failure(CertReg certReg) {
        try {
            certReg.registerCert();
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    @Test
    public void fetchesAFileSentWithoutLengthWhole() throws Exception {
        URL url = new URL(null, "chunked:", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        // A read on SequenceInputStream stops at the end of its current stream, so
                        // one read gives only "one "; the expected "one two" needs fetchFile to
                        // read until the end, with no length known.
                        return new SequenceInputStream(new ByteArrayInputStream("one ".getBytes()), new ByteArrayInputStream("two".getBytes()));
                    }
                };
            }
        });
        File file = File.createTempFile("fetched", null);
        Method fetchFile = CertReg.class.getDeclaredMethod("fetchFile", File.class, URL.class);
        fetchFile.setAccessible(true);
        fetchFile.invoke(new CertReg(), file, url);
        assertEquals("one two", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void registersTheMyProxyCredentialForGridFTP() throws Exception {
        File trust = Files.createTempDirectory("certificates").toFile();
        // A fresh directory per run lets the assertion below see exactly the files CertReg
        // fetched.
        System.setProperty("X509_CERT_DIR", trust.getPath());
        Thread answerer = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(300);
                    SwingUtilities.invokeAndWait(this::answerDialogs);
                }
            } catch (Exception ex) {
            }
        });
        answerer.setDaemon(true);
        answerer.start();
        CertReg certReg = new CertReg();

        logins.add(new String[] {"alice", "wrongpass"});
        assertEquals("invalid password", failure(certReg).getCause().getMessage());
        // The trust files must exist although the logon failed, so CertReg fetches them before it
        // logs on.
        assertTrue(new File(trust, "fb4341f6.0").isFile() && new File(trust, "fb4341f6.signing_policy").isFile());

        logins.add(new String[] {"alice", "alicepass1"});
        logins.add(new String[] {"alice", "wrongpass"});
        // The first queued login passes the MyProxy logon, the second fails the Center login, and
        // the service's answer text is expected as the exception message.
        assertEquals("Unknown Center user name or wrong password", failure(certReg).getMessage());
        try {
            // The DN was not added to the grid-mapfile, so the GridFTP logon has to be refused.
            new SimpleFTPConnection().connect();
            fail("GridFTP took a DN that is not registered");
        } catch (Exception expected) {
        }

        logins.add(new String[] {"alice", "alicepass1"});
        logins.add(new String[] {"alice", "alicepass1"});
        assertEquals(null, failure(certReg));
        assertTrue(Files.readAllLines(Paths.get("stubs/run/grid-mapfile")).contains("\"/O=Grid/CN=alice\" alice"));
        assertTrue(messages.get(messages.size() - 1).startsWith("Success!"));
    }
}
