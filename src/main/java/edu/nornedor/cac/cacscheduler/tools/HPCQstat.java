/*
 * Queries the status of one or more jobs on the HPC basic profile service. Each job id becomes an
 * endpoint reference with a JobID and a fixed TaskID of 1, wrapped in a CARType. All of them are
 * sent together in one jobStatuses call, and one line is printed per entry in the returned map.
 * Only the missing-argument path calls System.exit; a failed status query or any other failure
 * just prints a message and returns.
 */
package edu.nornedor.cac.cacscheduler.tools;

import edu.nornedor.cac.tuc.cacscheduler.globus.CertManager;
import edu.nornedor.cac.tuc.matlab.CARType;
import edu.nornedor.cac.tuc.matlab.JSDLMediator;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.wsaddressing.W3CEndpointReference;
import javax.xml.ws.wsaddressing.W3CEndpointReferenceBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HPCQstat {
    public static void main(String[] args) {
       if (args.length < 2) {
           System.out.println("Missing arguments, must be: java -jar qstat.jar certLocation jobid [jobid]");
           System.exit(1);
       }
       List<String> jobids = new LinkedList<String>();
       // Every argument after the credential path is a job id: "cert 12 13" queries jobs 12 and
       // 13.
       for (int j = 1; j < args.length; j++) {
           jobids.add(args[j]);
       }
       try {
           CertManager cm = CertManager.getInstance();
           cm.setExternalCredential(args[0]);
           JSDLMediator hpc = new JSDLMediator(true);
           List<CARType> cars = new LinkedList<CARType>();

           for (String id : jobids) {
            // A fresh builder and DOM document are made for each id, so the references share no
            // elements.
            W3CEndpointReferenceBuilder b = new W3CEndpointReferenceBuilder();
            b.address("https://hpc.grid.example/HPCBasicProfile");

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element element = doc.createElementNS("http://www.microsoft.com/ComputeCluster/HPCProfile", "JobID");
            Node n = doc.createTextNode(id);
            element.appendChild(n);

            b.referenceParameter(element);

            element = doc.createElementNS("http://www.microsoft.com/ComputeCluster/HPCProfile", "TaskID");
            n = doc.createTextNode("1");
            element.appendChild(n);
            b.referenceParameter(element);

            W3CEndpointReference ref = b.build();
            CARType car = new CARType(ref);
            cars.add(car);
           }
           try {
               Map<CARType, String> status = hpc.jobStatuses(cars);
               // An empty map is treated as a failure and lands in the catch below along with call
               // errors, giving the same ownership message.
               if (status.isEmpty()) {
                   throw new Exception("Did not receive any job statuses");
               }
               for (CARType car : status.keySet()) {
                   // The printed id comes from each returned CARType, not from the argument list.
                   System.out.println("Job " + car.getJobID() + " Status:"  + status.get(car));
               }
           } catch (Exception ex) {
               System.out.println("Unable to retrieve job status for jobid either you don't own the job or the job doesn't exist");
               return;
           }
        } catch (Exception ex) {
           // Reached when setting the credential, creating the mediator or building the references
           // fails; the stack trace follows the message.
           System.out.println("Sorry, something died.  Send the output off to help@grid.example and we'll try and help you out.");
           ex.printStackTrace();
        }
    }
}
