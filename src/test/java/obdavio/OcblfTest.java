package obdavio;

import static obdavio.ServiceHarness.sql;
import static obdavio.ServiceHarness.value;
import static obdavio.ServiceHarness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ocblf run by its main against PostgreSQL, with the BLF script stand-in at its /etc path. */
class OcblfTest {

    /**
     * Deleted in setUp, so every test starts with nothing published.
     */
    private static final Path PUBLISHED = Paths.get("/var/log/coraltele/confblffinal.log");
    private Process service;

    @BeforeEach
    void setUp() throws Exception {
        ServiceHarness.installSettings(Map.of());
        Path script = Paths.get("/etc/coraltele/confblffinal.pl");
        // Overwrites any copy left by an earlier test, then marks the copy executable so it can be
        // run as a program.
        Files.copy(Paths.get("stubs/confblffinal.pl"), script, StandardCopyOption.REPLACE_EXISTING);
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.deleteIfExists(PUBLISHED);
        ServiceHarness.resetDatabase();
        sql("insert into pbx.v_ocblf(extension,blf,callqueue) values('1001','3001','q1'),('1002','3002','q2')");
    }

    @AfterEach
    void tearDown() throws Exception {
        ServiceHarness.stop(service);
    }

    private List<String> published() throws Exception {
        // A missing file means nothing has been published yet.
        return Files.exists(PUBLISHED) ? Files.readAllLines(PUBLISHED) : List.of();
    }

    private Object stored(String blf) throws Exception {
        return value("select laststate from pbx.t_ocblfstate where blf=?", blf);
    }

    @Test
    void publishesEachStateOnceAndStoresIt() throws Exception {
        // A bridged channel with destination 3001; 3002 has no channel.
        sql("insert into channels(uuid,application,application_data,dest) values('c1','bridge','','3001')");
        service = ServiceHarness.start("obdavio.ocblf");

        // Both keys are published because nothing was stored before: two lines, one per key.
        assertTrue(waitUntil(15000, () -> published().size() == 2), "both blfs published");
        assertTrue(published().containsAll(List.of("3001@pbx.local confirmed", "3002@pbx.local terminated")), published().toString());
        assertTrue(waitUntil(5000, () -> "confirmed".equals(stored("3001")) && "terminated".equals(stored("3002"))), "states stored");
        // unchanged states are not sent again
        Thread.sleep(3000);
        // Still two lines after further polls.
        assertEquals(2, published().size(), published().toString());
    }

    @Test
    void changedStateIsSentAndUpdated() throws Exception {
        // 3001 is stored as confirmed but has no channel, so only its change to terminated should
        // be sent. 3002 is unchanged.
        sql("insert into pbx.t_ocblfstate(blf,laststate) values('3001','confirmed'),('3002','terminated')");
        service = ServiceHarness.start("obdavio.ocblf");

        assertTrue(waitUntil(15000, () -> published().contains("3001@pbx.local terminated")), "channel gone, terminated sent");
        assertTrue(waitUntil(5000, () -> "terminated".equals(stored("3001"))), "state updated");
        // The stored state is updated in place rather than added as a second row.
        assertEquals(1L, value("select count(*) from pbx.t_ocblfstate where blf='3001'"));
        Thread.sleep(3000);
        assertEquals(List.of("3001@pbx.local terminated"), published());
    }

    @Test
    void callcenterChannelForTheQueueRings() throws Exception {
        sql("insert into pbx.t_ocblfstate(blf,laststate) values('3001','terminated'),('3002','terminated')");
        // The destination 5000 is not a key; the channel matches 3002 only through its queue q2 in
        // application_data.
        sql("insert into channels(uuid,application,application_data,dest) values('c2','callcenter','q2','5000')");
        service = ServiceHarness.start("obdavio.ocblf");

        assertTrue(waitUntil(15000, () -> published().contains("3002@pbx.local ringing")), published().toString());
        assertTrue(waitUntil(5000, () -> "ringing".equals(stored("3002"))), "ringing stored");
    }
}
