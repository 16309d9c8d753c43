package edu.nornedor.cac.registercert.matlabhpc;

import javax.jws.WebService;

/**
 * The port of the Center's RegisterCert service. insertData answers "-1" on success and an error
 * text otherwise.
 */
@WebService(name = "RegisterCertSoap", targetNamespace = RegisterCert.NAMESPACE)
public interface RegisterCertSoap {
    String insertData(String dn, String username, String password);
}
