/*
 * Sends OGSA-BES requests as hand-built SOAP 1.1 envelopes over HTTPS and reads the bes:Response
 * elements of each answer. The constructor fixes the TLS socket factory once: a key store made
 * from CertManager's credential when secure, else the JVM default, so CertManager must hold a
 * credential before a secure instance is made. call copies each CARType's endpoint-reference
 * children into a bes:ActivityIdentifier and posts to the wsa:Address of the last reference, so
 * every activity in one call must live at one service. jobStatuses and jobCancel pair the returned
 * responses with their CARTypes by position.
 */
package edu.nornedor.cac.tuc.matlab;

import edu.nornedor.cac.tuc.cacscheduler.globus.CertManager;

import java.net.URL;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.globus.gsi.X509Credential;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Calls the cluster's HPC Basic Profile (OGSA-BES) service with SOAP 1.1 over HTTPS, at the address
 * that the activities' endpoint references give.
 */
public class JSDLMediator {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String BES = "http://schemas.ggf.org/bes/2006/08/bes-factory";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";

    private final SSLSocketFactory socketFactory;

    /**
     * @param secure whether calls present CertManager's credential as the TLS client certificate
     */
    public JSDLMediator(boolean secure) throws Exception {
        if (secure) {
            X509Credential credential = CertManager.getInstance().getCredential();
            // The empty password guards only this in-memory entry; the same array must go to
            // managers.init so the key can be read back.
            char[] password = new char[0];
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) makes an empty key store; setKeyEntry throws on a key store that
            // was never loaded.
            keys.load(null, null);
            keys.setKeyEntry("credential", credential.getPrivateKey(), password, credential.getCertificateChain());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers leave server checking to the JVM's default trust store, so only
            // the client side is changed.
            context.init(managers.getKeyManagers(), null, null);
            socketFactory = context.getSocketFactory();
        } else {
            socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }

    /** The state of each activity that the service answers with a status; faulted ones are left out. */
    public Map<CARType, String> jobStatuses(List<CARType> cars) throws Exception {
        NodeList responses = call("GetActivityStatuses", cars);
        Map<CARType, String> statuses = new LinkedHashMap<CARType, String>();
        for (int i = 0; i < responses.getLength(); i++) {
            NodeList status = ((Element) responses.item(i)).getElementsByTagNameNS(BES, "ActivityStatus");
            if (status.getLength() > 0) {
                // Pairing by index needs one Response per activity in request order. A Response
                // with no ActivityStatus (a fault) is skipped, so for ids 201 and 999 where 999
                // faults, the map holds only 201.
                statuses.put(cars.get(i), ((Element) status.item(0)).getAttribute("state"));
            }
        }
        return statuses;
    }

    /** Whether the activity was terminated, or the service's fault message. */
    public String jobCancel(CARType car) throws Exception {
        Element response = (Element) call("TerminateActivities", Collections.singletonList(car)).item(0);
        NodeList terminated = response.getElementsByTagNameNS(BES, "Terminated");
        if (terminated.getLength() > 0) {
            return "Terminated: " + terminated.item(0).getTextContent();
        }
        // getElementsByTagName matches the qualified name, so this finds only a faultstring
        // written without a prefix, as SOAP 1.1 faults carry it.
        return response.getElementsByTagName("faultstring").item(0).getTextContent();
    }

    /** Sends one request naming every activity and gives the bes:Response elements, in the same order. */
    private NodeList call(String operation, List<CARType> cars) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the getElementsByTagNameNS lookups here and on the answer
        // would match nothing.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element envelope = (Element) doc.appendChild(doc.createElementNS(SOAP, "s:Envelope"));
        Element body = (Element) envelope.appendChild(doc.createElementNS(SOAP, "s:Body"));
        Element request = (Element) body.appendChild(doc.createElementNS(BES, "bes:" + operation));
        // Stays null for an empty list, so new URL(address) then throws MalformedURLException
        // before anything is sent.
        String address = null;
        for (CARType car : cars) {
            Element reference = car.toElement();
            address = reference.getElementsByTagNameNS(WSA, "Address").item(0).getTextContent();
            Element identifier = (Element) request.appendChild(doc.createElementNS(BES, "bes:ActivityIdentifier"));
            while (reference.hasChildNodes()) {
                // toElement builds a new document on each call, so moving its children leaves the
                // CARType intact; adoptNode detaches each child from reference, which is what ends
                // the loop.
                identifier.appendChild(doc.adoptNode(reference.getFirstChild()));
            }
        }

        HttpsURLConnection con = (HttpsURLConnection) new URL(address).openConnection();
        con.setSSLSocketFactory(socketFactory);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // SOAP 1.1 wants the action quoted; for TerminateActivities the value ends in
        // "/BESFactoryPortType/TerminateActivities".
        con.setRequestProperty("SOAPAction", "\"" + BES + "/BESFactoryPortType/" + operation + "\"");
        // Writing to the output stream with doOutput set makes HttpURLConnection send a POST.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(con.getOutputStream()));
        // getInputStream throws IOException on an error status such as 500, so a whole-request
        // fault ends as an exception instead of a parsed answer.
        return factory.newDocumentBuilder().parse(con.getInputStream()).getElementsByTagNameNS(BES, "Response");
    }
}
