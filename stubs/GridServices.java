// Stand-in, not the Center's servers: one HTTPS server on port 443 for every name in stubs/hosts,
// serving the CA download site (/CA/), the RegisterCert SOAP service (/RegisterCert/RegisterCert.asmx)
// and a plain HPC Basic Profile service (/HPCBasicProfile) over the jobs in stubs/jobs.
// Started by stubs/grid from the project's root.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import edu.nornedor.cac.registercert.matlabhpc.RegisterCert;
import edu.nornedor.cac.registercert.matlabhpc.RegisterCertSoap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Endpoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GridServices {
    static final Path GRID_MAPFILE = Path.of("stubs/run/grid-mapfile");
    static final String BES = "http://schemas.ggf.org/bes/2006/08/bes-factory";
    static Map<String, String> passwords;
    static Map<String, String> jobs;

    public static void main(String[] args) throws Exception {
        passwords = table("stubs/users");
        jobs = table("stubs/jobs");
        // The HTTPS certificate comes from the javax.net.ssl.keyStore property.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()) {
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        server.createContext("/CA/", GridServices::caFile);
        server.createContext("/HPCBasicProfile", GridServices::hpcBasicProfile);
        Endpoint.create(new RegisterCertService()).publish(server.createContext("/RegisterCert/RegisterCert.asmx"));
        server.start();
    }

    /** Each line's first word mapped to the rest of the line. */
    static Map<String, String> table(String file) throws IOException {
        Map<String, String> table = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            table.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
        }
        return table;
    }

    /** "CN=alice, O=Grid" or "CN=alice,O=Grid" in Globus form: "/O=Grid/CN=alice". */
    static String globusDN(String dn) {
        List<String> parts = Arrays.asList(dn.split(",\\s*"));
        Collections.reverse(parts);
        return "/" + String.join("/", parts);
    }

    static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    static void caFile(HttpExchange exchange) throws IOException {
        Path file = Path.of("stubs/run", exchange.getRequestURI().getPath());
        boolean found = Files.isRegularFile(file);
        send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
    }

    /** GetActivityStatuses and TerminateActivities of the caller's own jobs; the request is turned into the answer. */
    static void hpcBasicProfile(HttpExchange exchange) throws IOException {
        try {
            X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            String mapping = "\"" + globusDN(peer.getSubjectX500Principal().getName()) + "\" ";
            String caller = Files.readAllLines(GRID_MAPFILE).stream().filter(line -> line.startsWith(mapping))
                    .map(line -> line.substring(mapping.length())).findFirst().orElse(null);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element operation = (Element) doc.getElementsByTagNameNS(BES, "*").item(0);
            // Any request other than TerminateActivities is answered as GetActivityStatuses here;
            // the OGSA-BES factory port also defines CreateActivity, GetActivityDocuments and
            // GetFactoryAttributesDocument, which this stub does not tell apart.
            boolean terminate = operation.getLocalName().equals("TerminateActivities");
            doc.renameNode(operation, BES, "bes:" + operation.getLocalName() + "Response");
            NodeList identifiers = doc.getElementsByTagNameNS(BES, "ActivityIdentifier");
            for (int i = 0; i < identifiers.getLength(); i++) {
                Element identifier = (Element) identifiers.item(i);
                Element response = doc.createElementNS(BES, "bes:Response");
                operation.replaceChild(response, identifier);
                response.appendChild(identifier);
                String id = identifier.getElementsByTagNameNS("*", "JobID").item(0).getTextContent();
                String job = jobs.getOrDefault(id, "");
                Element answer;
                if (!job.startsWith(caller + " ")) {
                    answer = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "s:Fault");
                    answer.appendChild(doc.createElement("faultstring")).setTextContent("Unknown activity " + id);
                } else if (terminate) {
                    jobs.put(id, caller + " Cancelled");
                    answer = doc.createElementNS(BES, "bes:Terminated");
                    answer.setTextContent("true");
                } else {
                    answer = doc.createElementNS(BES, "bes:ActivityStatus");
                    answer.setAttribute("state", job.substring(caller.length() + 1));
                }
                response.appendChild(answer);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            send(exchange, 200, out.toByteArray());
        } catch (Exception ex) {
            send(exchange, 500, String.valueOf(ex).getBytes());
        }
    }

    @WebService(serviceName = "RegisterCert", portName = "RegisterCertSoap", targetNamespace = RegisterCert.NAMESPACE,
            endpointInterface = "edu.nornedor.cac.registercert.matlabhpc.RegisterCertSoap")
    public static class RegisterCertService implements RegisterCertSoap {
        /** Maps the DN to the Center user in the grid-mapfile once the Center login checks out. */
        public String insertData(String dn, String username, String password) {
            String user = username.substring(username.indexOf('\\') + 1);
            if (!username.startsWith("center_domain\\") || !password.equals(passwords.get(user))) {
                return "Unknown Center user name or wrong password";
            }
            try {
                Files.writeString(GRID_MAPFILE, "\"" + globusDN(dn) + "\" " + user + "\n", StandardOpenOption.APPEND);
            } catch (IOException ex) {
                return ex.toString();
            }
            return "-1";
        }
    }
}
