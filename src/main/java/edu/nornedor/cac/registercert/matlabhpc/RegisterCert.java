/*
 * Builds the JAX-WS client of the RegisterCert SOAP service: the constructor hands the service
 * description address and service name to Service, and getRegisterCertSoap gives the
 * RegisterCertSoap port whose insertData calls go to it.
 */
package edu.nornedor.cac.registercert.matlabhpc;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client of the Center's RegisterCert SOAP service.
 */
@WebServiceClient(name = "RegisterCert", targetNamespace = RegisterCert.NAMESPACE, wsdlLocation = RegisterCert.WSDL)
public class RegisterCert extends Service {
    public static final String NAMESPACE = "http://matlabhpc.registercert.cac.nornedor.edu/";
    static final String WSDL = "https://hpc.grid.example/RegisterCert/RegisterCert.asmx?WSDL";

    public RegisterCert() throws MalformedURLException {
        super(new URL(WSDL), new QName(NAMESPACE, "RegisterCert"));
    }

    @WebEndpoint(name = "RegisterCertSoap")
    public RegisterCertSoap getRegisterCertSoap() {
        // The QName has to name a port of the service description, and RegisterCertSoap.class has
        // to fit it; getPort throws WebServiceException otherwise.
        return super.getPort(new QName(NAMESPACE, "RegisterCertSoap"), RegisterCertSoap.class);
    }
}
