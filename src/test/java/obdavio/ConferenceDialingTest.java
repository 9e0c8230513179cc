/*
 * Runs conferenceDialing's main against the switch database and the harness event socket process.
 * It checks the originates recorded for participant 1005 and the dialed and remainderdial flags on
 * that participant's row. setUp seeds one node, the extension and room 3000. schedule() then adds
 * the system config, a dialer-assisted conference for today starting a given number of minutes
 * from now, and the participant. schedule must run before startService, because settings are
 * written and the service launched only there. A conference already running is expected to be
 * dialed into room 3000, and one starting soon is expected to get a reminder call.
 */
package obdavio;

import static obdavio.ServiceHarness.originates;
import static obdavio.ServiceHarness.sql;
import static obdavio.ServiceHarness.value;
import static obdavio.ServiceHarness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** conferenceDialing run by its main against PostgreSQL and the event socket stand-in. */
class ConferenceDialingTest {

    private Process stub;
    private Process service;

    @BeforeEach
    void setUp() throws Exception {
        ServiceHarness.resetDatabase();
        // The node address is the dial target when neither a setting nor a node code overrides it.
        sql("insert into pbx.m_nodeconfiguration(servercode,ipaddress) values('s1','127.0.0.1')");
        sql("insert into pbx.extensions(extension,name) values('1005','Front Desk')");
        // The room name 3000 is the destination in every addconference dial.
        sql("insert into pbx.m_conferenceroom(roomname,maxparticipants) values('3000','10')");
        stub = ServiceHarness.startEventSocket();
    }

    @AfterEach
    void tearDown() throws Exception {
        ServiceHarness.stop(service);
        ServiceHarness.stop(stub);
    }

    /** A dialer-assisted schedule for today starting startsInMinutes from now, with one participant. */
    private void schedule(int remainderSeconds, int startsInMinutes, int nameAnnouncement) throws Exception {
        // systemcallingnum is the caller id on every dial, and remaindercallconnectto is the
        // destination of a reminder call. The tests expect a 300 s reminder time to cover a start
        // two minutes away, and 0 to send no reminder.
        sql("insert into pbx.m_systemconfigs(systemcallingnum,remaindercallconnectto,voicemessage_remaindertime) values('4000','7000',?)", remainderSeconds);
        // With startsInMinutes -1, the start is one minute in the past and the conference is
        // running. With 2, it is two minutes ahead. The end is always 30 minutes from now.
        sql("insert into pbx.t_configureconferencer(roomid,accesscode,scheduleddate,fromtime,totime,active,dialerassisted,retrycount,nameannouncementrequired)"
                + " values(1,'1234',now()::date,(now() + ? * interval '1 minute')::time,(now() + interval '30 minutes')::time,true,1,3,?)",
                startsInMinutes, nameAnnouncement);
        // Links to conference id 1, which exists because resetDatabase restarted the identities.
        sql("insert into pbx.t_conferenceparticipant(t_configureconferencerid,accesscode,extensions) values(1,'1234','1005')");
    }

    private void startService(Map<String, String> settings) throws Exception {
        // Settings must be on disk before the child process is launched, so each test can pass its
        // own overrides here.
        ServiceHarness.installSettings(settings);
        service = ServiceHarness.start("obdavio.conferenceDialing");
    }

    private String firstDial(Map<String, String> settings) throws Exception {
        startService(settings);
        // Matches any recorded line containing the text 1005, wherever it appears.
        assertTrue(waitUntil(20000, () -> !originates("1005").isEmpty()), "participant dialed");
        return originates("1005").get(0);
    }

    private Object participant(String column) throws Exception {
        // The column name is concatenated into the SQL, so only fixed names from the tests go
        // here; id 1 is the first participant.
        return value("select " + column + " from pbx.t_conferenceparticipant where id=1");
    }

    @Test
    void dialsParticipantOfRunningConference() throws Exception {
        schedule(300, -1, 0);
        String dial = firstDial(Map.of());
        assertTrue(dial.startsWith("originate {"), dial);
        assertTrue(dial.contains("origination_caller_id_number=4000,"), dial);
        // The member name is the extension's name with its space turned into an underscore.
        assertTrue(dial.contains("coral_conf_membername=Front_Desk,"), dial);
        // The dial id is the participant row's id, 1 here.
        assertTrue(dial.contains("coral_dialid=1,"), dial);
        assertTrue(dial.endsWith("}sofia/internal/1005@127.0.0.1 3000 XML addconference"), dial);
        assertTrue(waitUntil(5000, () -> Boolean.TRUE.equals(participant("dialed"))), "participant marked dialed");
    }

    @Test
    void remindsParticipantBeforeTheConferenceStarts() throws Exception {
        schedule(300, 2, 0);
        String dial = firstDial(Map.of());
        assertTrue(dial.contains("origination_caller_id_number=4000,"), dial);
        assertTrue(dial.endsWith("}sofia/internal/1005@127.0.0.1 7000 XML default"), dial);
        assertTrue(waitUntil(5000, () -> Boolean.TRUE.equals(participant("remainderdial"))), "remainderdial set");
        // The reminder leaves dialed false, so the conference dial is still due once the start
        // passes.
        assertEquals(false, participant("dialed"));
    }

    @Test
    void nameAnnouncementUsesItsOwnContext() throws Exception {
        schedule(300, -1, 1);
        // nameannouncementrequired 1 only switches the dialplan context; target and room stay the
        // same.
        assertTrue(firstDial(Map.of()).endsWith("}sofia/internal/1005@127.0.0.1 3000 XML confname_announcement"));
    }

    @Test
    void rluExtensionBehindVoipGatewayDialsTheNodeOnTheFeaturePort() throws Exception {
        // Only 1005 exists at this point, so only it gets node code R1; 1006 is inserted later and
        // has none.
        sql("update pbx.extensions set rlucode='R1'");
        // With voipgateway on, the participant on R1 is expected at R1's virtual IP on
        // FEATURE_USERS_PORT, not at the node address.
        sql("insert into pbx.m_control_rluserver(rlucode,virtualip,sgwip,routerid) values('R1','127.0.0.3','127.0.0.5',1)");
        schedule(300, -1, 0);
        // an older participant without an RLU code, dialed after 1005 in the same pass
        sql("insert into pbx.extensions(extension,name) values('1006','Lobby')");
        // A createdon one minute in the past makes 1006 the older participant.
        sql("insert into pbx.t_conferenceparticipant(t_configureconferencerid,accesscode,extensions,createdon) values(1,'1234','1006',now() - interval '1 minute')");
        String dial = firstDial(Map.of("voipgateway", "true", "FEATURE_USERS_PORT", "5070", "sbcip", "127.0.0.6"));
        assertTrue(dial.endsWith("}sofia/internal/1005@127.0.0.3:5070 3000 XML addconference"), dial);
        assertTrue(waitUntil(5000, () -> !originates("sofia/internal/1006@").isEmpty()), "second participant dialed");
        String other = originates("sofia/internal/1006@").get(0);
        // The participant without a node code goes to the sbcip setting instead.
        assertTrue(other.endsWith("}sofia/internal/1006@127.0.0.6 3000 XML addconference"), other);
    }

    @Test
    void remoteDialingIpOverridesTheTarget() throws Exception {
        schedule(300, -1, 0);
        // remotedialingip replaces the node address from m_nodeconfiguration as the target host.
        String dial = firstDial(Map.of("remotedialingip", "127.0.0.4"));
        assertTrue(dial.endsWith("}sofia/internal/1005@127.0.0.4 3000 XML addconference"), dial);
    }

    @Test
    void noReminderWhenReminderTimeIsZero() throws Exception {
        schedule(0, 2, 0);
        startService(Map.of());
        // two passes of the reminder loop, 5 s apart
        Thread.sleep(8000);
        // Empty on both counts: the conference has not started, and a reminder time of 0 sends no
        // reminder.
        assertEquals(List.of(), originates("1005"));
        assertEquals(false, participant("remainderdial"));
    }
}
