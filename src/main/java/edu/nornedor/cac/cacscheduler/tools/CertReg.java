/*
 * Runs a one-time certificate registration from the desktop. registerCert first downloads two
 * trust files into a local certificate directory, then has CertManager fetch a credential through
 * a myproxy login, reads and reorders the subject DN of the certificate at the path CertManager
 * reports, and sends that DN with a Center user name and password to the RegisterCert SOAP
 * service. After a fixed wait it polls an FTP connection to see whether the registration has taken
 * effect, and reports the outcome in a dialog. The order matters, because the DN depends on the
 * fetched credential and the FTP test depends on the registration.
 */
package edu.nornedor.cac.cacscheduler.tools;

import edu.nornedor.cac.registercert.matlabhpc.RegisterCert;
import edu.nornedor.cac.registercert.matlabhpc.RegisterCertSoap;
import edu.nornedor.cac.tuc.cacscheduler.globus.CertManager;
import edu.nornedor.cac.tuc.cacscheduler.globus.ftp.SimpleFTPConnection;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.globus.gsi.CertUtil;

public class CertReg {
    private final String urlBase = "https://myproxy.grid.example/CA/";
    private final String nonSSLurlBase = "http://myproxy.grid.example/CA/";
    private final String CACCert = "fb4341f6.0";
    private final String CACSigning = "fb4341f6.signing_policy";
    /**
     * Relative path appended to user.home, giving the per-user trust directory under
     * .globus/certificates.
     */
    private final String TRUSTED_CERT_PATH = File.separator + ".globus" + File.separator + "certificates";

    /**
     * Returns the absolute path only for an existing, readable directory; a null path, a plain
     * file or a missing directory all give null.
     */
    private String getDir(String path) {
        if (path == null) return null;
        File f = new File(path);
        if (f.isDirectory() && f.canRead()) {
            return f.getAbsolutePath();
        }
        
        return null;
    }
  
    /**
     * Looks for a trust directory in a fixed order: X509_CERT_DIR (environment, then system
     * property), the per-user directory, /etc/grid-security/certificates, then
     * GLOBUS_LOCATION/share/certificates. An X509_CERT_DIR value is returned as is, without the
     * getDir check; returns null when nothing is found.
     */
    public String getExistingTrustRootPath() { 
        // GLOBUS_LOCATION is read up front but used only by the last fallback.
        String GL = System.getenv("GLOBUS_LOCATION");
        if (GL == null) GL = System.getProperty("GLOBUS_LOCATION");

        String path = System.getenv("X509_CERT_DIR");
        if (path == null) path = System.getProperty("X509_CERT_DIR");
      
        if (path == null)
            path = getDir(System.getProperty("user.home") + TRUSTED_CERT_PATH);
        if (path == null)
            path = getDir("/etc/grid-security/certificates");
        if (path == null)
            path = getDir(GL + File.separator + "share" + File.separator + "certificates");
        return path;
    }
    
    /**
     * Copies until the bytes counted reach the Content-Length, when one is sent, or 42 reads in a row
     * return nothing.
     * Each empty read yields the thread first, and any read with data resets the count. Example: a
     * 5000-byte file read as 2048, 2048, 904 stops with totalRead 5000.
     */
    private boolean fetchFile(File lFile, URL sURL)
    	throws Exception {
        
    	System.out.println("Fetching " + sURL + " to " + lFile.getAbsolutePath());
    	
    	URLConnection con = null;
        try {
            con = sURL.openConnection();
        } catch (Exception ex) {
            System.out.println("Trouble opening connection to " + sURL.toString());
        }
        
    	InputStream is = sURL.openStream();
    	FileOutputStream fos = new FileOutputStream(lFile);
    	
    	// getContentLength gives -1 when the server sends no length, so in that case the loop ends
    	// only through the empty-read count.
    	int contentLength = con.getContentLength();
    	final int READ_BUFFER_SIZE = 2048;
    	final int MAX_RETRIES = 42;
    	byte[] buffer = new byte[READ_BUFFER_SIZE];
    	int read;
    	int totalRead = 0;
    	int retries = 0;
    	do {
    		read = is.read(buffer);
    		totalRead += read;
    		
    		if (read > 0) {
    			fos.write(buffer, 0, read);
    			fos.flush();
    			retries = 0;
    		}
    		if (contentLength >= 0 && totalRead >= contentLength)
    			break;
    		// A read that fills the whole buffer skips this block, and a short read with data
    		// leaves the count at zero, since it was just reset.
    		if (read < READ_BUFFER_SIZE) {
    			if (retries < MAX_RETRIES) {
    				if (read < 1) {
    					Thread.yield();
    					retries++;
    				}
    			} else {
    				break;
    			}
    		}
    	} while (true);
    	
    	fos.close();
    	is.close();
    	
    	// Always true when it returns; any failure comes out as an exception instead.
    	return true;
    }
    
    private void getCerts()
    	throws Exception {
        // If no trust directory exists, the per-user one is created with mkdirs and used.
        String path = getExistingTrustRootPath();
        if (path == null) {
            System.out.println("Unable to find an existing certificate path!");
            File f = new File(System.getProperty("user.home") + TRUSTED_CERT_PATH);
            f.mkdirs();
            path = f.getAbsolutePath();
            System.out.println("Defaulting to Cert Path of:" + path);
        } else {
            System.out.println("Found existing Cert path of:" + path);
        }
        // Either fetch failing only prints a message, and registration carries on; a failure on
        // the first file also skips the second.
        try {
            fetchFile(new File(path, CACCert), new URL(urlBase + CACCert));
            fetchFile(new File(path, CACSigning), new URL(urlBase + CACSigning));
        } catch (Exception iox) {
            System.out.println("Trouble accessing ssl secured certificates!  You'll need to acquire certificates mnanually.");
        }
    } 
    
    
    /**
     * Blocks on a series of modal dialogs, and throws if the user cancels the login or the service
     * returns anything other than "-1".
     */
    public void registerCert() throws Exception {
    	getCerts();
        JFrame frame = new JFrame("DialogDemo");
        
        CertManager CM = CertManager.getInstance();
        JOptionPane.showMessageDialog(frame, "In this first dialog, you'll log onto your myproxy server.  \nUse your Center userid and password to log onto myproxy.grid.example\nUse your TeraGrid Portal userid and password to log onto myproxy.teragrid.org (and change the myproxy server address)", "Certificate Registration", JOptionPane.INFORMATION_MESSAGE);
        // Must run before getCertPath, because the DN is read from the credential file at that
        // path.
        CM.getGlobusCredential();
        String certPath = CM.getCertPath();
        String dn = retrieveMangledDN(certPath);
        JOptionPane.showMessageDialog(frame, "Now we'll associate the Principal DN from the certificate we just retrieved with your\nCenter username.  Please provide your Center username and password in the next dialog to complete the process.", "Certificate Registration", JOptionPane.INFORMATION_MESSAGE);
        List<String> uPass = getUserNamePass();
        
        RegisterCert service = new RegisterCert();
        RegisterCertSoap certreg = service.getRegisterCertSoap();
        
        String resp = certreg.insertData(dn, uPass.get(0), uPass.get(1));
        
        // "-1" signals a successful registration, anything else is an error message
        if (!resp.equals("-1")) {
        	throw new Exception(resp);
        }
        
        // Drops the user name and password once the service has accepted them.
        uPass.clear();
        JOptionPane.showMessageDialog(frame, "Now we will test that the registration has propagated to all Center systems. This\ncan take up to two minutes! Click OK to start testing and you can safely ignore\nany errors that get dumped to the command line while we test!", "Certificate Registration", JOptionPane.INFORMATION_MESSAGE);

        // Give the registration time to propagate before testing
        Thread.sleep(90000);
        
        // Polling budget: after the 90-second sleep, up to 9 connect attempts with 15 seconds
        // after each failure, so at most 90 + 9 × 15 = 225 seconds of waiting.
        SimpleFTPConnection ftp = new SimpleFTPConnection();
        boolean notcomplete = true;
        int tries = 0;
        while (notcomplete) {
	        	// The first successful connect stops the loop with tries between 0 and 8. Nine
	        	// failures leave tries at 9, which ends the loop and selects the failure message
	        	// below.
	        	if (tries < 9) {
	        		try {
	        			ftp.connect();
	        			notcomplete = false;
	        		} catch (Exception ex) {
	        			tries++;
	        			Thread.sleep(15000);
	        		}   	
		        } else {
		        	notcomplete = false;
		        }
        }

        if (tries < 9) {
            JOptionPane.showMessageDialog(frame, "Success!  Thanks, get to work!");
        } else {
            JOptionPane.showMessageDialog(frame, "Failed!  Drop the Center an email and we'll get you patched up");
        }
    }
    
    /**
     * Reverses the comma-separated parts of the certificate's subject name and joins them with ",
     * ". Example: "CN=u,O=g,C=c" gives "C=c, O=g, CN=u". split always returns at least one piece,
     * so the first next() call has an element.
     */
    private String retrieveMangledDN(String certPath)
    	throws Exception {
        X509Certificate proxy = CertUtil.readCertificate(
                new BufferedReader(new FileReader(certPath)));
       
        String dn = proxy.getSubjectDN().getName();
     
        String separator = ",";
        
        String[] pieces = dn.split(separator);
        
        List<String> dnlist = Arrays.asList(pieces);
        // Arrays.asList is backed by the array, so reversing it in place reorders the pieces
        // directly.
        Collections.reverse(dnlist);
        Iterator<String> oIter = dnlist.iterator();
        StringBuilder oBuilder = new StringBuilder(oIter.next());
        while( oIter.hasNext() ) {
           oBuilder.append( separator ).append(" ").append(oIter.next());
        }
        return oBuilder.toString();
    }
    
    /**
     * Returns two entries: the domain-qualified user name, then the password. Any choice other
     * than Login prints a message and throws.
     */
    private List<String> getUserNamePass() throws Exception {
        List<String> upass = new ArrayList<String>();
        final String[] ConnectOptionNames = {"Login", "Cancel"};
        final JLabel siteLabel = new JLabel (
            "Please enter your Center ");
        final JLabel siteLabel2 = new JLabel (
            "username and password.");
        final JLabel usernameLabel = new JLabel("User name:", JLabel.LEFT);
        final JTextField usernameField = new JTextField("");
        final JLabel passwordLabel = new JLabel("Password:", JLabel.LEFT);
        final JTextField passwordField = new JPasswordField("");

        // Two columns side by side: labels on the left, the matching fields on the right, each in
        // a one-column grid so that the rows line up.
        final JPanel connectionPanel = new JPanel(false);
        connectionPanel.setLayout(new BoxLayout(connectionPanel, BoxLayout.X_AXIS));
        final JPanel namePanel = new JPanel(false);
        namePanel.setLayout(new GridLayout(0, 1));
        namePanel.add(siteLabel);
        namePanel.add(usernameLabel);
        namePanel.add(passwordLabel);
        final JPanel fieldPanel = new JPanel(false);
        fieldPanel.setLayout(new GridLayout(0, 1));
        fieldPanel.add(siteLabel2);
        fieldPanel.add(usernameField);
        fieldPanel.add(passwordField);

        connectionPanel.add(namePanel);
        connectionPanel.add(fieldPanel);

        final int ConfirmOption = JOptionPane.showOptionDialog(
            null, // parent component
            connectionPanel, // complex content
            "Center Login", // dialog title
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            ConnectOptionNames,
            ConnectOptionNames[0]);

        // Login is option index 0, which equals YES_OPTION. Cancel (1) and closing the dialog
        // (CLOSED_OPTION, -1) both fall to default and throw.
        switch (ConfirmOption) {
          case JOptionPane.YES_OPTION:
          break;
          default:
          System.out.println("Cancel called, no authentication provided!  Failing!");
          throw new Exception("Center login cancelled");
        }
        // The name is prefixed with the domain, so typing "abc" sends "center_domain\abc".
        upass.add("center_domain\\" + usernameField.getText());
        upass.add(passwordField.getText());
        
        return upass;
    }   

    /**
     * Ends the process when registration is done or has failed; Swing would otherwise keep it alive.
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            new CertReg().registerCert();
        } catch (Exception ex) {
            ex.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }
}
