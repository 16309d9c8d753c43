/*
 * Runs HPCQstat and HPCQdel through their main methods with System.out captured, against the HPC
 * service started by stubs/grid. Before any test the class registers the credential's DN through
 * RegisterCert, so the service can map that credential to its user's jobs.
 */
package edu.nornedor.cac.cacscheduler.tools;

import static org.junit.Assert.assertEquals;

import edu.nornedor.cac.registercert.matlabhpc.RegisterCert;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HPCQstat and HPCQdel against stubs/grid's HPC Basic Profile stand-in, with bob's credential and
 * bob's jobs in stubs/jobs.
 */
public class HPCToolsTest {
    private static final String CREDENTIAL = "stubs/run/bob.pem";

    @BeforeClass
    public static void registerBob() throws Exception {
        // "-1" is insertData's success answer; the DN is given in comma form and the user name
        // with its domain prefix.
        assertEquals("-1", new RegisterCert().getRegisterCertSoap().insertData("CN=bob, O=Grid", "center_domain\\bob", "bobpass22"));
    }

    private static String output(Runnable tool) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure each println reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            tool.run();
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    public void cancelledJobReportsCancelled() {
        assertEquals("Job 201 Status:Running\nJob 202 Status:Pending\n", output(() -> HPCQstat.main(new String[] {CREDENTIAL, "201", "202"})));
        assertEquals("Cancel called.\n", output(() -> HPCQdel.main(new String[] {CREDENTIAL, "202"})));
        // Runs after the cancel above, in the same test, since the service keeps the changed job
        // state.
        assertEquals("Job 202 Status:Cancelled\n", output(() -> HPCQstat.main(new String[] {CREDENTIAL, "202"})));
    }

    @Test
    public void unknownOrOtherUsersJobIsRefused() {
        String refused = "Unable to retrieve job status for jobid either you don't own the job or the job doesn't exist\n";
        assertEquals(refused, output(() -> HPCQstat.main(new String[] {CREDENTIAL, "999"})));
        assertEquals(refused, output(() -> HPCQstat.main(new String[] {CREDENTIAL, "101"})));
        // With one foreign and one owned id, the expected output holds only the owned job's line
        // and no refusal.
        assertEquals("Job 203 Status:Failed\n", output(() -> HPCQstat.main(new String[] {CREDENTIAL, "101", "203"})));
    }
}
