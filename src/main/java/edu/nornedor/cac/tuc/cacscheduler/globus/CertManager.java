package edu.nornedor.cac.tuc.cacscheduler.globus;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.globus.common.CoGProperties;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSContextImpl;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.myproxy.MyProxy;

/**
 * Holds the one credential the tools work with: logged on for through MyProxy, or loaded from a
 * credential file (certificate and key in PEM).
 */
public class CertManager {
    private static final CertManager instance = new CertManager();
    private static final int LIFETIME = 12 * 60 * 60;

    private X509Credential credential;
    private String certPath;

    static {
        // jglobus offers only TLSv1 and SSLv3, which Java 17 and the Globus servers refuse.
        try {
            Field protocols = GlobusGSSContextImpl.class.getDeclaredField("ENABLED_PROTOCOLS");
            protocols.setAccessible(true);
            Arrays.fill((String[]) protocols.get(null), "TLSv1.2");
        } catch (ReflectiveOperationException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static CertManager getInstance() {
        return instance;
    }

    /**
     * Asks for the MyProxy server and the user's name and password, logs on, and saves the
     * credential owner-only where Globus tools look for it.
     */
    public X509Credential getGlobusCredential() throws Exception {
        JTextField host = new JTextField("myproxy.grid.example");
        JTextField port = new JTextField(String.valueOf(MyProxy.DEFAULT_PORT));
        JTextField user = new JTextField("");
        JPasswordField password = new JPasswordField("");
        Object[] fields = {"MyProxy server:", host, "Port:", port, "User name:", user, "Password:", password};
        if (JOptionPane.showConfirmDialog(null, fields, "MyProxy Logon", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            throw new Exception("MyProxy logon cancelled");
        }

        MyProxy myProxy = new MyProxy(host.getText(), Integer.parseInt(port.getText()));
        credential = ((GlobusGSSCredentialImpl) myProxy.get(user.getText(), new String(password.getPassword()), LIFETIME)).getX509Credential();
        certPath = CoGProperties.getDefault().getProxyFile();
        try (FileOutputStream out = new FileOutputStream(certPath)) {
            Files.setPosixFilePermissions(Paths.get(certPath), PosixFilePermissions.fromString("rw-------"));
            credential.save(out);
        }
        return credential;
    }

    public void setExternalCredential(String path) throws Exception {
        credential = new X509Credential(path);
        certPath = path;
    }

    public X509Credential getCredential() {
        return credential;
    }

    public String getCertPath() {
        return certPath;
    }
}
