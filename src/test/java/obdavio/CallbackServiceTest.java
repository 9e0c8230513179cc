/*
 * Runs callbackservice's main as a child process against the switch database and the event socket
 * process started by the harness. It then checks two things: the originate commands that process
 * records, and how the service changes t_callback rows. Each test seeds a row through callback(),
 * starts the service, and polls with waitUntil, because the service acts on its own schedule.
 * dialed() waits for the first originate carrying that row's dial id and returns it. setUp seeds a
 * maximum of one try, which the deletion test relies on. tearDown kills the service before the
 * event socket process.
 */
package obdavio;

import static obdavio.ServiceHarness.originates;
import static obdavio.ServiceHarness.sql;
import static obdavio.ServiceHarness.value;
import static obdavio.ServiceHarness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** callbackservice run by its main against PostgreSQL and the event socket stand-in. */
class CallbackServiceTest {

    /**
     * The event socket process, started fresh for each test so its record file starts empty.
     */
    private Process stub;
    /**
     * Null until a test starts the service; stop() skips null, so tearDown still works when a test
     * fails before starting it.
     */
    private Process service;

    @BeforeEach
    void setUp() throws Exception {
        // Empty overrides: the settings files are written exactly as they are in conf/.
        ServiceHarness.installSettings(Map.of());
        ServiceHarness.resetDatabase();
        sql("insert into pbx.m_systemconfigs(maxtry_callback,noofoldday_callback) values(1,1)");
        sql("insert into pbx.extensions(extension,name) values('1001','Caller'),('1002','Callee')");
        stub = ServiceHarness.startEventSocket();
    }

    @AfterEach
    void tearDown() throws Exception {
        ServiceHarness.stop(service);
        ServiceHarness.stop(stub);
    }

    private int callback(String dummyNumber, int nooftry) throws Exception {
        // nooftry is the number of tries already made. A null dummy number leaves the callee's own
        // number as caller id, which the dummy number test contrasts.
        sql("insert into pbx.t_callback(fromuser,touser,nooftry,callbackdummynumber) values('1001','1002',?,?)", nooftry, dummyNumber);
        // The row just inserted has the highest id, since each test inserts a single callback.
        return ((Number) value("select max(id) from pbx.t_callback")).intValue();
    }

    private String dialed(int id) throws Exception {
        // The comma after the id keeps id 1 from matching a dial recorded for id 10 or 11.
        assertTrue(waitUntil(20000, () -> !originates("coral_dialid=" + id + ",").isEmpty()), "callback " + id + " dialed");
        return originates("coral_dialid=" + id + ",").get(0);
    }

    private Object nooftry(int id) throws Exception {
        return value("select nooftry from pbx.t_callback where id=?", id);
    }

    @Test
    void dialsIdlePartiesAndCountsTheTry() throws Exception {
        int id = callback(null, 0);
        service = ServiceHarness.start("obdavio.callbackservice");

        String dial = dialed(id);
        assertTrue(dial.startsWith("originate {"), dial);
        // The caller 1001 is dialed as a local user, with 1002 as the destination in the callback
        // context.
        assertTrue(dial.endsWith("}user/1001 1002 XML callback"), dial);
        // With no dummy number, the callee's own number is the caller id.
        assertTrue(dial.contains("origination_caller_id_number=1002,"), dial);
        // The try is counted after the dial, so this waits rather than reading nooftry at once.
        assertTrue(waitUntil(5000, () -> Integer.valueOf(1).equals(nooftry(id))), "nooftry raised to 1");
    }

    @Test
    void deletesTheCallbackOnceMaxTryIsReached() throws Exception {
        int id = callback(null, 1);
        service = ServiceHarness.start("obdavio.callbackservice");

        // With nooftry already at the configured maximum of one, the row is expected to disappear
        // without any dial.
        assertTrue(waitUntil(20000, () -> value("select id from pbx.t_callback where id=?", id) == null), "row deleted");
        // Checked only after the delete, so a dial made before it would still show up here.
        assertEquals(List.of(), originates("coral_dialid=" + id + ","));
    }

    @Test
    void busyPartyIsNotDialed() throws Exception {
        // A live call whose destination is the callee; while this row exists the service is
        // expected to skip the callback.
        sql("insert into basic_calls(cid_num,b_dest,dest) values('2000','','1002')");
        int id = callback(null, 0);
        service = ServiceHarness.start("obdavio.callbackservice");

        // two polls, 5 s apart
        Thread.sleep(8000);
        assertEquals(List.of(), originates("coral_dialid=" + id + ","));
        // A skipped dial does not count as a try.
        assertEquals(0, nooftry(id));

        // Once the call is gone, the next poll should dial; dialed() fails the test if that takes
        // more than 20 s.
        sql("delete from basic_calls");
        dialed(id);
    }

    @Test
    void dummyNumberReplacesTheCalleeInTheCallerId() throws Exception {
        int id = callback("5555", 0);
        service = ServiceHarness.start("obdavio.callbackservice");

        String dial = dialed(id);
        // The dummy number 5555 replaces 1002 both as caller id and in the touser header.
        assertTrue(dial.contains("origination_caller_id_number=5555,"), dial);
        assertTrue(dial.contains("sip_h_X-coral_touser=5555}"), dial);
        // The dummy number is not dialed: the target stays user/1001 and the destination stays
        // 1002.
        assertTrue(dial.endsWith("}user/1001 1002 XML callback"), dial);
    }

    @Test
    void callerOnRemoteNodeIsDialedThroughThatNode() throws Exception {
        // 1001 gets node code R2 and 1002 gets R1, so the caller sits on a different node from the
        // callee.
        sql("update pbx.extensions set rlucode=case extension when '1001' then 'R2' else 'R1' end");
        // R2 is active with a virtual IP and an empty ipaddress; the expected dial goes to that
        // virtual IP.
        sql("insert into pbx.m_control_rluserver(rlucode,rlustatus,currentstatus,virtualip,ipaddress) values('R2',true,'active','127.0.0.2','')");
        // the remote node's page names its management address, where its database "switch" answers
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.2", 8080), 0);
        node.createContext("/dialplan", exchange -> {
            byte[] page = "eth0:127.0.0.9\neth1:127.0.0.1\n".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The length is sent up front, so the body has a fixed size and close() ends the
            // exchange.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        node.start();
        try {
            int id = callback(null, 0);
            service = ServiceHarness.start("obdavio.callbackservice");

            String dial = dialed(id);
            // The header carries the callee's node code R1, and the dial goes out through the
            // profile named R1 to the caller's node on port 9090.
            assertTrue(dial.contains("sip_h_X-coral_callbackrlu=R1,"), dial);
            assertTrue(dial.endsWith("}sofia/R1/1001@127.0.0.2:9090 1002 XML callback"), dial);
        } finally {
            // stop(0) frees the port at once, even when an assertion above has failed.
            node.stop(0);
        }
    }
}
