/*
 * Runs utilityEmailServer's main against the switch database and a GreenMail SMTPS server. It
 * checks the mail each address receives plus the sent flags and history rows the service writes.
 * setUp installs settings with a one-second emailserver timer, seeds one template per type (vm,
 * fax, billing, codeblue, conf) whose ## placeholders the service fills, and starts GreenMail.
 * startService adds the system config with the retry limit and launches the service with
 * GreenMail's certificate as its trust store. Tests seed source rows, then wait on onlyMailTo and
 * on the rows' flags; parts() turns a mail into its text bodies and attachment names.
 */
package obdavio;

import static obdavio.ServiceHarness.sql;
import static obdavio.ServiceHarness.value;
import static obdavio.ServiceHarness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

/** utilityEmailServer run by its main against PostgreSQL and a real SMTPS server (GreenMail, port 3465). */
class UtilityEmailServerTest {

    /**
     * Created in setUp and stopped in tearDown, so each test sees only its own mail.
     */
    private GreenMail mailServer;
    private Process service;

    @BeforeEach
    void setUp() throws Exception {
        // The tests' sleeps of 2 to 4 s depend on several service passes fitting into them under
        // this one-second timer setting.
        ServiceHarness.installSettings(Map.of("emailserver_timer_s", "1"));
        ServiceHarness.resetDatabase();
        // Columns: type, subject, greeting, body, signature. The expected texts join them as
        // greeting, a comma, newline and tab, the body, then a newline and the signature.
        String[][] templates = {
            {"vm", "Voicemail", "Dear ##Participant", "Message from ##cli at ##year-##month-##day ##hh:##mm:##ss, dial ##ext or ##did", "Voicemail system"},
            {"fax", "Fax received", "Dear ##Participant", "Fax from ##cli", "Fax system"},
            {"billing", "##reportname report", "Hello", "##reporttype from ##reportfrom to ##reportto", "Billing"},
            {"codeblue", "Code ##codetype at ##location", "Team", "##callername (##caller) raised ##codetype at ##location.", "Codeblue"},
            {"conf", "Conference invitation", "Dear ##Participant", "Meeting on ##date. ##Fromtime to ##Totime, moderator ##moderator. code ##accesscode pin ##conferencepassword", "Conference"},
        };
        for (String[] t : templates) {
            // The cast passes the row as the varargs array itself, one parameter per column.
            sql("insert into pbx.m_conferenceremailtext(type,subject,emailgreeting,emailbody,emailsignature) values(?,?,?,?,?)", (Object[]) t);
        }
        mailServer = new GreenMail(ServerSetupTest.SMTPS);
        mailServer.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        ServiceHarness.stop(service);
        mailServer.stop();
    }

    private void startService(int maxTry) throws Exception {
        // maxtry_email caps the send attempts per item; the failure test sets it to 1.
        sql("insert into pbx.m_systemconfigs(noofoldday_email,maxtry_email) values(1,?)", maxTry);
        // the service trusts GreenMail's certificate, which ships inside its jar
        Path trustStore = Paths.get("target/it/greenmail.p12");
        Files.createDirectories(trustStore.getParent());
        // The certificate sits inside the GreenMail jar, so it is copied to a file that the trust
        // store property can name.
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            Files.copy(in, trustStore, StandardCopyOption.REPLACE_EXISTING);
        }
        // Passed as JVM options, so the trust store is set before the service opens its first TLS
        // connection.
        service = ServiceHarness.start("obdavio.utilityEmailServer", "-Djavax.net.ssl.trustStore=" + trustStore,
                "-Djavax.net.ssl.trustStorePassword=changeit");
    }

    private static Path file(String name) throws Exception {
        // Absolute, because the path is stored in a row and opened by the service's own process.
        Path path = Paths.get("target/it", name).toAbsolutePath();
        Files.createDirectories(path.getParent());
        Files.write(path, ("content of " + name).getBytes());
        return path;
    }

    private List<MimeMessage> mailsTo(String address) {
        // Selects by the recipient's mailbox, so cc and bcc copies are found under their own
        // addresses.
        return mailServer.findReceivedMessages(user -> user.getEmail().equals(address), mail -> true).collect(Collectors.toList());
    }

    private MimeMessage onlyMailTo(String address) throws Exception {
        assertTrue(waitUntil(20000, () -> !mailsTo(address).isEmpty()), "mail to " + address);
        // Exactly one mail at the moment of the check, so a duplicate already delivered fails the
        // test.
        assertEquals(1, mailsTo(address).size());
        return mailsTo(address).get(0);
    }

    /** The text parts and the attachment names of a mail. */
    private static List<String> parts(MimeMessage mail) throws Exception {
        List<String> parts = new ArrayList<>();
        Multipart multipart = (Multipart) mail.getContent();
        for (int i = 0; i < multipart.getCount(); i++) {
            Part part = multipart.getBodyPart(i);
            // A part with a file name counts as an attachment. CRLF line ends are turned into
            // plain newlines so the texts compare with the expected strings.
            parts.add(part.getFileName() != null ? "attachment:" + part.getFileName() : part.getContent().toString().replace("\r\n", "\n"));
        }
        return parts;
    }

    @Test
    void voicemailIsMailedWithItsRecording() throws Exception {
        sql("insert into pbx.extensions(extension,name,emailid) values('2001','Alice','alice@vm.test')");
        // The vmacs extension and its DID mapping supply the 8000 and 0801234 that the voicemail
        // body expects for ##ext and ##did.
        sql("insert into pbx.extensions(extension,name,extension_type) values('8000','Voicemail access','vmacs')");
        sql("insert into pbx.didmapping(ext_number,did_number) values('8000','0801234')");
        // The creation time is now, well inside the one-day window from noofoldday_email.
        sql("insert into voicemail_msgs(uuid,username,created_epoch,cid_name,cid_number,file_path) values('v1','2001',extract(epoch from now())::bigint,'Bob','2002',?)",
                file("msg.wav").toString());
        startService(3);

        MimeMessage mail = onlyMailTo("alice@vm.test");
        assertEquals("Voicemail", mail.getSubject());
        String text = parts(mail).get(0);
        // The date comes from created_epoch, so only the current year is checked, not the full
        // timestamp.
        assertTrue(text.startsWith("Dear Alice,\n\tMessage from Bob at " + LocalDate.now().getYear() + "-"), text);
        assertTrue(text.contains("dial 8000 or 0801234\nVoicemail system"), text);
        // The attachment is named vm- plus the message uuid.
        assertEquals("attachment:vm-v1.wav", parts(mail).get(1));
        assertTrue(waitUntil(5000, () -> Integer.valueOf(1).equals(value("select mailsent from voicemail_msgs where uuid='v1'"))), "mailsent=1");
        // A successful first send still counts as one try.
        assertEquals(1, value("select nooftry from voicemail_msgs where uuid='v1'"));
        assertEquals("SENT", value("select status from pbx.t_emailserverhistory where uuid='v1'"));
    }

    @Test
    void faxIsMailedToTheTaggedUser() throws Exception {
        sql("insert into users.m_users(loginid,firstname,emailid) values('bob','Bob','bob@fax.test')");
        // The mail address is found through the user tagged with the fax's destination extension
        // 2003.
        sql("insert into uc.m_userextensiontagging(loginid,extensions) values('bob','2003')");
        sql("insert into pbx.t_sendfaxprogress(caller_unique_id,caller_destination_number,caller_orig_caller_id_number,variable_fax_filename,variable_coral_app,event_date_local,mailsent)"
                + " values('f1','2003','0229',?,'RecFax',now(),'NOTSENT')", file("fax.tif").toString());
        startService(3);

        MimeMessage mail = onlyMailTo("bob@fax.test");
        assertEquals("Fax received", mail.getSubject());
        // ##Participant becomes the destination number 2003, and the attachment is named fax- plus
        // caller_unique_id.
        assertEquals(List.of("Dear 2003,\n\tFax from 0229\nFax system", "attachment:fax-f1.tif"), parts(mail));
        assertTrue(waitUntil(5000, () -> "SENT".equals(value("select mailsent from pbx.t_sendfaxprogress where caller_unique_id='f1'"))), "mailsent SENT");
    }

    @Test
    void billingReportIsMailedToEveryRecipientWhenItsFileExists() throws Exception {
        // emailrecepient is a comma-separated list; with emailcc, each report reaches three
        // addresses.
        String insert = "insert into billing.t_reportschedulehistory(reporttype,reportname,reportgroup,reportfrom,reportto,trigger_name,emailrecepient,emailcc,reportfilepath)"
                + " values('Summary',?,'All','2026-11-01','2026-11-30','monthly','acc@one.test,acc@two.test','boss@three.test',?)";
        sql(insert, "November", file("report-nov.pdf").toString());
        // A row whose file does not exist is expected to stay unmailed.
        sql(insert, "Missing", "/nonexistent/report.pdf");
        startService(3);

        for (String address : new String[] {"acc@one.test", "acc@two.test", "boss@three.test"}) {
            MimeMessage mail = onlyMailTo(address);
            assertEquals("November report", mail.getSubject());
            assertEquals(List.of("Hello,\n\tSummary from 2026-11-01 to 2026-11-30\nBilling", "attachment:report-nov.pdf"), parts(mail));
        }
        assertTrue(waitUntil(5000, () -> Boolean.TRUE.equals(value("select isemailsent from billing.t_reportschedulehistory where reportname='November'"))), "isemailsent");
        Thread.sleep(2000);
        assertEquals(false, value("select isemailsent from billing.t_reportschedulehistory where reportname='Missing'"));
        // Three mails in all: one per address of the November row, none for the Missing row.
        assertEquals(3, mailServer.getReceivedMessages().length);
    }

    @Test
    void billingReportReadOverTheSwitchDatabaseIsMarkedSentThere() throws Exception {
        // faxonbilling: the report rows are in the switch database, not behind billing.jdbc.url
        ServiceHarness.installSettings(Map.of("emailserver_timer_s", "1", "faxonbilling", "true",
                "billing.jdbc.url", "jdbc:postgresql://localhost:5432/postgres"));
        sql("insert into billing.t_reportschedulehistory(reporttype,reportname,reportgroup,reportfrom,reportto,trigger_name,emailrecepient,reportfilepath)"
                + " values('Summary','December','All','2026-12-01','2026-12-31','monthly','acc@one.test',?)", file("report-dec.pdf").toString());
        startService(3);

        assertEquals("December report", onlyMailTo("acc@one.test").getSubject());
        assertTrue(waitUntil(5000, () -> Boolean.TRUE.equals(value("select isemailsent from billing.t_reportschedulehistory"))), "isemailsent");
        Thread.sleep(3000);
        // Still one mail after several passes: once flagged, the row is not mailed again.
        assertEquals(1, mailServer.getReceivedMessages().length);
    }

    @Test
    void codeBlueIsMailedFromItsTemplate() throws Exception {
        sql("insert into pbx.emaildetails(type,codetype,location,cli,cid_name,emailid) values('codeblue','Blue','Ward 4','2004','Nurse','team@cb.test')");
        startService(3);

        MimeMessage mail = onlyMailTo("team@cb.test");
        // The subject's placeholders are filled from the row's codetype and location.
        assertEquals("Code Blue at Ward 4", mail.getSubject());
        assertEquals(List.of("Team,\n\tNurse (2004) raised Blue at Ward 4\nCodeblue"), parts(mail));
        assertTrue(waitUntil(5000, () -> Boolean.TRUE.equals(value("select issent from pbx.emaildetails"))), "issent");
    }

    @Test
    void conferenceInvitationHonoursCopiesAndGetsNoCodeBlueMail() throws Exception {
        // mailsubject is set, but the conf subject is expected to come from the template.
        sql("insert into pbx.emaildetails(type,emailid,emailcc,emailbcc,participant,fromuser,meetingdate,meetingfromtime,meetingtotime,accesscode,conferencepassword,mailsubject)"
                + " values('conf','carol@to.test','cc@cc.test','bcc@bcc.test','Carol','Dave','2026-12-24','10:00','11:00','1234','9999','new conference')");
        startService(3);

        for (String address : new String[] {"carol@to.test", "cc@cc.test", "bcc@bcc.test"}) {
            MimeMessage mail = onlyMailTo(address);
            assertEquals("Conference invitation", mail.getSubject());
            // The expected text pins the exact output of the placeholder fill, including how the
            // date and times are printed.
            assertEquals(List.of("Dear Carol,\n\tMeeting on 2026-12-24 10:00:00to 11:00:00, moderator Davecode 1234 pin 9999\nConference"), parts(mail));
        }
        assertTrue(waitUntil(5000, () -> Boolean.TRUE.equals(value("select issent from pbx.emaildetails"))), "issent");
        // the code blue thread polls the same table: a conf row is not its to mail
        Thread.sleep(3000);
        assertEquals(3, mailServer.getReceivedMessages().length, Arrays.toString(mailServer.getReceivedMessages()));
    }

    @Test
    void voicemailNoticeCarriesItsOwnSubjectAndAttachment() throws Exception {
        // Unlike conf, this vm row's subject and attachment name come from its own columns.
        sql("insert into pbx.emaildetails(type,emailid,mailsubject,attatchmentpath,attatchmentname,cli,fromuser,touser) values('vm','frank@notice.test','Voicemail notice',?,'greeting.wav','2005','Erin','Frank')",
                file("notice.wav").toString());
        startService(3);

        MimeMessage mail = onlyMailTo("frank@notice.test");
        assertEquals("Voicemail notice", mail.getSubject());
        assertEquals("attachment:greeting.wav", parts(mail).get(1));
        // ##Participant is filled from touser here, and ##cli from fromuser.
        assertTrue(parts(mail).get(0).startsWith("Dear Frank,\n\tMessage from Erin at "), parts(mail).get(0));
        assertTrue(waitUntil(5000, () -> Boolean.TRUE.equals(value("select issent from pbx.emaildetails"))), "issent");
    }

    @Test
    void mailGoesOnAfterTheDatabaseWasAwayLongerThanOneReconnect() throws Exception {
        String codeBlue = "insert into pbx.emaildetails(type,codetype,location,cli,cid_name,emailid) values('codeblue','Blue','Ward 4','2004','Nurse',?)";
        sql(codeBlue, "team@cb.test");
        startService(3);
        // The first mail shows the service is up and connected before the outage.
        onlyMailTo("team@cb.test");

        // the service's sessions end and new ones are refused for 8 s, longer than its 5 s reconnect pause
        try (Connection conn = ServiceHarness.connect(); Statement statement = conn.createStatement()) {
            // A connection limit of 0 refuses new sessions for non-superuser roles until it is
            // reset.
            statement.execute("alter database switch connection limit 0");
            try {
                // Ends every other session on switch, including the service's, but excludes this
                // one so the statements that follow can still run.
                statement.execute("select pg_terminate_backend(pid) from pg_stat_activity where datname='switch' and pid<>pg_backend_pid()");
                Thread.sleep(8000);
            } finally {
                // Restores the limit to -1 (no limit) even if the sleep is interrupted; otherwise
                // later tests could not connect.
                statement.execute("alter database switch connection limit -1");
            }
        }
        // Inserted after the restore, so this mail only arrives if the service has reconnected.
        sql(codeBlue, "night@cb.test");
        onlyMailTo("night@cb.test");
    }

    @Test
    void failedMailsAreCountedAndLeftUnsent() throws Exception {
        // Stopped before the service starts, so every send fails.
        mailServer.stop();
        sql("insert into pbx.extensions(extension,name,emailid) values('2001','Alice','alice@vm.test')");
        sql("insert into voicemail_msgs(uuid,username,created_epoch,cid_name,cid_number,file_path) values('v2','2001',extract(epoch from now())::bigint,'Bob','2002',?)",
                file("msg2.wav").toString());
        sql("insert into pbx.emaildetails(type,emailid,participant,fromuser,meetingdate,meetingfromtime,meetingtotime,accesscode,conferencepassword,mailsubject)"
                + " values('conf','carol@to.test','Carol','Dave','2026-12-24','10:00','11:00','1234','9999','new conference')");
        startService(1);

        assertTrue(waitUntil(20000, () -> "NOTSENT".equals(value("select status from pbx.t_emailserverhistory where uuid='v2'"))), "NOTSENT history");
        // The failed send leaves mailsent at 0 but still counts one try.
        assertEquals(0, value("select mailsent from voicemail_msgs where uuid='v2'"));
        assertEquals(1, value("select nooftry from voicemail_msgs where uuid='v2'"));
        // maxtry_email is 1: no second try
        Thread.sleep(4000);
        // Still a single history row and one try after several passes: the limit of 1 stops
        // further attempts.
        assertEquals(1L, value("select count(*) from pbx.t_emailserverhistory where uuid='v2'"));
        assertEquals(1, value("select nooftry from voicemail_msgs where uuid='v2'"));
        // The conf row's send also failed, so it stays unsent.
        assertEquals(false, value("select issent from pbx.emaildetails"));
    }
}
