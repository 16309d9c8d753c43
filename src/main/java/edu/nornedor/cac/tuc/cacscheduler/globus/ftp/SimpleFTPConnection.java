package edu.nornedor.cac.tuc.cacscheduler.globus.ftp;

import edu.nornedor.cac.tuc.cacscheduler.globus.CertManager;

import org.globus.ftp.GridFTPClient;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.ietf.jgss.GSSCredential;

/**
 * Logs on to the Center's GridFTP server with CertManager's credential; the server refuses a DN
 * that its grid-mapfile does not hold.
 */
public class SimpleFTPConnection {
    private final String host = "gridftp.grid.example";
    private final int port = 2811;

    public void connect() throws Exception {
        GridFTPClient client = new GridFTPClient(host, port);
        try {
            client.authenticate(new GlobusGSSCredentialImpl(CertManager.getInstance().getCredential(), GSSCredential.INITIATE_AND_ACCEPT));
        } finally {
            client.close();
        }
    }
}
