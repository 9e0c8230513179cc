/*
 * Shared helpers for the service tests. installSettings copies the settings files from conf/ to
 * the fixed paths the services read, applying per-test overrides. resetDatabase, sql and value
 * reach the PostgreSQL database switch over JDBC, opening one connection per call. start launches
 * a service's main class in a child JVM built from target/classes and target/lib. startEventSocket
 * runs the event socket program, which records originates to a file that originates() searches.
 * waitUntil polls a Check every 200 ms until a deadline. A test calls installSettings and
 * resetDatabase before start, and stop on each process afterwards.
 */
package obdavio;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the services as the program runs them: settings from conf/ written to their /etc paths, the
 * main class in a child java process, rows in the database "switch".
 */
final class ServiceHarness {

    /**
     * Recreated empty on each startEventSocket and read back line by line by originates().
     */
    static final Path ORIGINATES = Paths.get("target/it/originates.log");
    /**
     * Pairs of source path under conf/ and destination path written by installSettings.
     */
    private static final String[][] SETTINGS = {
        {"conf/app.config", "/etc/coraltele/conf/app.config"},
        {"conf/callserver.manager.conf", "/etc/coraltelecom/callserver.manager.conf"},
        {"conf/coral", "/etc/default/coral"},
        {"conf/logproperties/callback.properties", "/etc/coraltele/logproperties/callback.properties"},
        {"conf/logproperties/conferencedialing.properties", "/etc/coraltele/logproperties/conferencedialing.properties"},
        {"conf/logproperties/ocblf.properties", "/etc/coraltele/logproperties/ocblf.properties"},
        {"conf/logproperties/emailserver.properties", "/etc/coraltele/logproperties/emailserver.properties"},
    };
    /**
     * Truncated in one statement, so references among these tables do not block it. restart
     * identity resets their sequences, so the first row inserted gets id 1.
     */
    private static final String TABLES = "pbx.extensions, pbx.m_systemconfigs, pbx.m_control_rluserver, pbx.m_vipmaster,"
            + " pbx.t_callback, pbx.m_rlufailovergateway, basic_calls, pbx.m_nodeconfiguration, pbx.m_conferenceroom,"
            + " pbx.t_configureconferencer, pbx.t_conferenceparticipant, pbx.v_ocblf, pbx.t_ocblfstate, channels,"
            + " pbx.m_conferenceremailtext, pbx.emaildetails, billing.t_reportschedulehistory, voicemail_msgs,"
            + " pbx.t_sendfaxprogress, uc.m_userextensiontagging, users.m_users, pbx.didmapping, pbx.t_emailserverhistory";

    private ServiceHarness() {
    }

    /** Writes every settings file to its /etc path; a key named in overrides gets that value. */
    static void installSettings(Map<String, String> overrides) throws IOException {
        for (String[] file : SETTINGS) {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(file[0]))) {
                // The key is the text before the first '='. A line without '=' gets an empty key
                // and is kept as it is. For example, a line k=old with override k to new becomes
                // k=new.
                String key = line.contains("=") ? line.substring(0, line.indexOf('=')) : "";
                lines.add(overrides.containsKey(key) ? key + "=" + overrides.get(key) : line);
            }
            Path target = Paths.get(file[1]);
            // Writing under /etc needs write permission there; the parent directories are created
            // first.
            Files.createDirectories(target.getParent());
            Files.write(target, lines);
        }
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/switch", "coral", "coral");
    }

    static void resetDatabase() throws SQLException {
        sql("truncate " + TABLES + " restart identity");
    }

    private static PreparedStatement prepare(Connection conn, String statement, Object... params) throws SQLException {
        PreparedStatement query = conn.prepareStatement(statement);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are numbered from 1, and setObject leaves the type to the driver.
            query.setObject(i + 1, params[i]);
        }
        return query;
    }

    static int sql(String statement, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement query = prepare(conn, statement, params)) {
            // Returns the number of rows changed. The connection is in JDBC's default auto-commit
            // mode, so the change is committed before this returns.
            return query.executeUpdate();
        }
    }

    /** The first column of the first row, or null when there is no row. */
    static Object value(String statement, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement query = prepare(conn, statement, params)) {
            try (ResultSet rs = query.executeQuery()) {
                // Only the first row is read; any further rows are ignored.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Starts a service by its main class, as the README does, with its output in target/it/. */
    static Process start(String mainClass, String... jvmArgs) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*"));
        // JVM arguments go before the main class so they are options to java, not arguments to the
        // service.
        command.addAll(List.of(jvmArgs));
        command.add(mainClass);
        Files.createDirectories(Paths.get("target/it"));
        // stdout and stderr go together into one file per main class, overwritten on every start.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/it/" + mainClass + ".out")).start();
    }

    /** Starts the event socket stand-in on port 8021 with a fresh record file. */
    static Process startEventSocket() throws Exception {
        Files.createDirectories(ORIGINATES.getParent());
        Files.deleteIfExists(ORIGINATES);
        Files.createFile(ORIGINATES);
        // Runs the stub's source file directly through the Java source launcher, passing the port,
        // a second argument and the record file.
        Process stub = new ProcessBuilder("java", "stubs/EventSocketStub.java", "8021", "ClueCon", ORIGINATES.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/it/eventsocket.out")).start();
        // Connect probes run until the port accepts, for up to 30 s, which also covers the time
        // spent compiling the source file.
        if (!waitUntil(30000, () -> {
            try (Socket probe = new Socket("localhost", 8021)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        })) {
            // Killed before throwing, so the failed process does not outlive the test.
            stop(stub);
            throw new IllegalStateException("event socket stand-in did not start");
        }
        return stub;
    }

    /** The originates recorded so far that contain the given text. */
    static List<String> originates(String containing) throws IOException {
        List<String> found = new ArrayList<>();
        for (String line : Files.readAllLines(ORIGINATES)) {
            if (line.contains(containing)) {
                found.add(line);
            }
        }
        return found;
    }

    static void stop(Process process) throws InterruptedException {
        if (process != null) {
            // Descendants are killed first, because once the parent is gone process.descendants()
            // can no longer find them.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            // waitFor blocks until the process has exited, so its ports and files are released
            // before the next test.
            process.destroyForcibly().waitFor();
        }
    }

    static boolean waitUntil(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(200);
        }
        // One last check after the deadline, so a condition that turns true during the final sleep
        // still counts. With 20000 ms, that is about 100 checks in all.
        return check.ok();
    }

    /**
     * ok() may throw, so SQL and IO errors raised inside a check end the wait and fail the test.
     */
    interface Check {
        boolean ok() throws Exception;
    }
}
