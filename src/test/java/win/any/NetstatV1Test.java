/*
 * Tests the netstat collector against real TCP sockets on the loopback address: before each test a
 * server socket listens on a free port and a client connects to it, and after each test all three
 * sockets are closed. Tests pass the LOCAL PORT, FOREIGN_PORT, STATE and PROTOCOL parameters and
 * count or read the rows that come back, check the error keys returned for bad parameters, and run
 * the ./run script to see those errors printed.
 */
package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static win.utils.TestMachine.errorKey;
import static win.utils.TestMachine.row;
import static win.utils.TestMachine.run;

import com.ibm.jac.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import win.utils.TestMachine;

public class NetstatV1Test {

    private ServerSocket server;
    private Socket client;
    private Socket accepted;
    private String port;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        client = new Socket("127.0.0.1", server.getLocalPort());
        // Accepting the connection makes it established on both ends before any test runs.
        accepted = server.accept();
        port = String.valueOf(server.getLocalPort());
    }

    @After
    public void close() throws Exception {
        accepted.close();
        client.close();
        server.close();
    }

    @Test
    public void collectsTheConnectionsOfALocalPort() throws Exception {
        Message[] messages = run("win.any.NetstatV1", "LOCAL PORT=" + port);

        // Three entries: index 0, the LISTEN row and the server end of the connection. The client
        // end has the client's port as its local port, so the filter drops it.
        assertEquals(3, messages[0].getDataVector().size());
        assertEquals(Arrays.asList("TCP", "127.0.0.1", port, "0.0.0.0", "0", "LISTEN"), row(messages[0], 1));
        assertEquals(Arrays.asList("TCP", "127.0.0.1", port, "127.0.0.1", String.valueOf(client.getLocalPort()), "ESTABLISHED"),
                row(messages[0], 2));
    }

    @Test
    public void filtersByStateProtocolAndForeignPort() throws Exception {
        Message[] listening = run("win.any.NetstatV1", "LOCAL PORT=" + port, "STATE=LISTEN");
        assertEquals(2, listening[0].getDataVector().size());
        assertEquals("LISTEN", row(listening[0], 1).get(5));

        // Matching on the foreign port finds only the client end, whose local port is the client's
        // own port.
        Message[] foreign = run("win.any.NetstatV1", "FOREIGN_PORT=" + port);
        assertEquals(2, foreign[0].getDataVector().size());
        assertEquals(String.valueOf(client.getLocalPort()), row(foreign[0], 1).get(2));

        // The sockets are all TCP, so filtering on UDP leaves no data rows.
        assertEquals(1, run("win.any.NetstatV1", "PROTOCOL=UDP", "LOCAL PORT=" + port)[0].getDataVector().size());
    }

    @Test
    public void aPortRangeHoldsItsEnds() throws Exception {
        int p = server.getLocalPort();
        // The range ends are inclusive: p-1 to p holds p and gives the same three entries, while
        // p-2 to p-1 leaves none.
        assertEquals(3, run("win.any.NetstatV1", "LOCAL PORT=" + (p - 1) + "-" + p)[0].getDataVector().size());
        assertEquals(1, run("win.any.NetstatV1", "LOCAL PORT=" + (p - 2) + "-" + (p - 1))[0].getDataVector().size());
    }

    @Test
    public void parameterChecks() throws Exception {
        assertEquals("HCVHC0061E", errorKey(run("win.any.NetstatV1", "PROTOCOL=SMTP")));
        assertEquals("HCVHC0030E", errorKey(run("win.any.NetstatV1", "RESOLVE_ADDRESSES=2")));
        assertEquals("HCVHC0010E", errorKey(run("win.any.NetstatV1", "RESOLVE_ADDRESSES=0", "RESOLVE_ADDRESSES=1")));
        // STATE values are case-sensitive: lowercase "listen" is rejected with the same key as an
        // unknown protocol.
        assertEquals("HCVHC0061E", errorKey(run("win.any.NetstatV1", "STATE=listen")));

        final Message[][] all = new Message[1][];
        String log = TestMachine.stdout(() -> all[0] = run("win.any.NetstatV1", "LOCAL PORT=x"));
        assertTrue(log, log.contains("HCVHC0036W An incorrect value of x was specified for the LOCAL PORT parameter."));
        // An unparsable port only logs a warning and drops the filter, so at least the LISTEN row
        // and both ends of the connection come back.
        assertTrue(all[0][0].getDataVector().size() >= 4);
    }

    @Test
    public void theStartPrintsTheCollectorsErrors() throws Exception {
        // runScript starts ./run as a separate process, so this checks that the error keys reach
        // its stdout.
        assertTrue(TestMachine.runScript("win.any.NetstatV1", "PROTOCOL=SMTP").contains("HCVHC0061E"));
        assertTrue(TestMachine.runScript("win.any.NetstatV1", "RESOLVE_ADDRESSES=2").contains("HCVHC0030E"));
    }
}
