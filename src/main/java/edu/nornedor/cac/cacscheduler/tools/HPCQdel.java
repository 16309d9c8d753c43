/*
 * Cancels one job on the HPC basic profile service. It builds a WS-Addressing endpoint reference
 * that carries the job id and a fixed task id of 1, wraps it in a CARType and passes it to
 * JSDLMediator.jobCancel. Only the exact reply "Terminated: true" counts as success.
 */
package edu.nornedor.cac.cacscheduler.tools;

import edu.nornedor.cac.tuc.cacscheduler.globus.CertManager;
import edu.nornedor.cac.tuc.matlab.CARType;
import edu.nornedor.cac.tuc.matlab.JSDLMediator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.wsaddressing.W3CEndpointReference;
import javax.xml.ws.wsaddressing.W3CEndpointReferenceBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * args[0] is the credential file and args[1] the job id; further arguments are ignored. "Cancel
 * called." is printed once the job is terminated; any failure is printed and exits with status 1.
 */
public class HPCQdel {
    public static void main(String[] args) {
       String jobid = null;
       if (args.length < 2) {
           System.out.println("Missing arguments, must be: java -jar qdel.jar certLocation jobid");
           System.exit(1);
       }
       jobid = args[1];
       
       try {
           CertManager cm = CertManager.getInstance();
           // Points the shared CertManager at the credential file given as args[0] before any
           // service call is made.
           cm.setExternalCredential(args[0]);
           JSDLMediator hpc = new JSDLMediator(true);
           
           W3CEndpointReferenceBuilder b = new W3CEndpointReferenceBuilder();
           b.address("https://hpc.grid.example/HPCBasicProfile");            

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element element = doc.createElementNS("http://www.microsoft.com/ComputeCluster/HPCProfile", "JobID");
            Node n = doc.createTextNode(jobid);
            element.appendChild(n);

            // Each reference parameter is one namespaced element: JobID holds args[1], and TaskID
            // below is always "1".
            b.referenceParameter(element);

            element = doc.createElementNS("http://www.microsoft.com/ComputeCluster/HPCProfile", "TaskID");
            n = doc.createTextNode("1");
            element.appendChild(n);
            b.referenceParameter(element);

            W3CEndpointReference ref = b.build();
            CARType car = new CARType(ref);
            String response;
            // A failing call is turned into text, so its description becomes the reported error,
            // since it can never equal the success string.
            try {
                response = hpc.jobCancel(car);
            } catch (Exception ex) {
                response = ex.toString();
            }
            if (!response.equals("Terminated: true")) {
                throw new Exception(response);
            }
        } catch (Exception ex) {
            System.out.println("Cancel failed: " + ex.getMessage());
            System.exit(1);
        }
        // Reached only on success, since every failure path exits with status 1 first.
        System.out.println("Cancel called.");
    }
}
