package edu.nornedor.cac.tuc.matlab;

import javax.xml.transform.dom.DOMResult;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An activity's reference as the cluster's HPC Basic Profile service hands it out: its address and
 * the JobID and TaskID reference parameters.
 */
public class CARType {
    static final String HPC_NAMESPACE = "http://www.microsoft.com/ComputeCluster/HPCProfile";

    private final W3CEndpointReference reference;

    public CARType(W3CEndpointReference reference) {
        this.reference = reference;
    }

    /** The endpoint reference as a new wsa:EndpointReference element. */
    Element toElement() {
        DOMResult result = new DOMResult();
        reference.writeTo(result);
        return ((Document) result.getNode()).getDocumentElement();
    }

    public String getJobID() {
        return toElement().getElementsByTagNameNS(HPC_NAMESPACE, "JobID").item(0).getTextContent();
    }
}
