/*
 * Runs two endless polling threads that place outbound calls through a call switch's text event
 * socket, driven by rows of the conference participant table. Every five seconds the conference
 * thread selects undialed participants of today's active, dialer-assisted conferences whose time
 * window is open. For each one it builds an originate command, sends it in the background, and
 * marks the row dialed. The reminder thread calls participants whose conference starts within a
 * configured number of seconds, and marks only the reminder flag. Both threads share the static
 * socket and database connection, and each thread reconnects both before it does any work. main
 * must load both config files before it starts the threads.
 */
package obdavio;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * All state is static and shared by the two threads started in main. Socket commands go through
 * the synchronized send_socket_stream, but the connection fields themselves are reassigned by
 * whichever thread finds them dead.
 */
public class conferenceDialing {

    static final Logger log = Logger.getLogger(conferenceDialing.class.getSimpleName());
    /**
     * Printed to stdout and logged once at startup.
     */
    public static String alversion = "1.0.0.16";
    private static String sipserver;
    private static int sipport;
    /**
     * Port appended to an RLU server address for conference calls. It stays 5060 unless
     * FEATURE_USERS_PORT holds a number.
     */
    private static int feature_user_port = 5060;
    /**
     * Sent in the reply when the socket greets with the auth request header.
     */
    private static String pwd = "ClueCon";
    /**
     * Replaced by either thread when the status probe returns nothing. The old socket is closed
     * first.
     */
    private static Socket serverSocket = null;
    /**
     * Replaced by either thread when the trivial select fails. The old connection is closed first.
     */
    private static Connection dbconn = null;
    //jdbc data
    private static String jdbcDriver = "";
    private static String jdbcUrl = "";
    private static String jdbcUser = "";
    private static String jdbcPassword = "";
    /**
     * Default gateway address for calls. With hasMultipleIP it is overwritten by any non-empty
     * state-machine answer, and the new value persists for later rows and for the other thread.
     */
    private static String sbcip = "";
    /**
     * Selects the node row whose ipaddress becomes the fallback call target. A missing or empty
     * setting becomes "s1".
     */
    private static String serverCode = "";
    /**
     * True only when voipgateway equals "true" ignoring case. Without it, gateway addresses are
     * ignored and calls go to the node IP.
     */
    private static boolean sbcgateway = false;
    /**
     * True only when hasMultipleIP is exactly "1". It switches both dialers to ask the local state
     * machine for the gateway address.
     */
    private static boolean hasMultipleIP = false;
    private static String billingurl = "",sipserverinfo="";
    /**
     * When non-empty, conference calls go to this host ahead of any gateway or node address. The
     * reminder dialer does not use it.
     */
    private static String remoteDialingIP = ""; 
    /**
     * Returns false when the file cannot be opened or parsed, and main then exits. A missing key
     * just leaves the value empty.
     */
    private static boolean readCallServerManageronfig() {
        boolean isSucces = true;
        Properties prop = new Properties();
        InputStream input = null;
        String readfile = "/etc/coraltelecom/callserver.manager.conf";
        try {
            input = new FileInputStream(readfile);
            prop.load(input);
            billingurl = (prop.getProperty("billing.jdbc.url")!=null) ? prop.getProperty("billing.jdbc.url") : "";

        } catch (Exception e) {
            isSucces = false;
            log.error("Exception at readCallServerManageronfig(a) :" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("exception at readCallServerManageronfig(b) :" + e.getMessage());
                }
            }
        }

        return isSucces;
    }
    /**
     * Loads two files in turn. A failure in either makes the result false, but the second file is
     * still read after the first fails. Keys are assigned in order, so an exception at sipport
     * (missing or non-numeric) leaves every later key at its default.
     */
    private static boolean readconfig() {
        boolean isSucces = true;
        Properties prop = new Properties();
        InputStream input = null;
        String readfile = "/etc/coraltele/conf/app.config";
        try {
            input = new FileInputStream(readfile);
            prop.load(input);
            jdbcDriver = (prop.getProperty("jdbcdriver") != null) ? prop.getProperty("jdbcdriver") : "";
            jdbcUrl = (prop.getProperty("jdbcUrl") != null) ? prop.getProperty("jdbcUrl") : "";
            jdbcUser = (prop.getProperty("jdbcuser") != null) ? prop.getProperty("jdbcuser") : "";
            jdbcPassword = (prop.getProperty("jdbcpassword") != null) ? prop.getProperty("jdbcpassword") : "";
            // May stay null. create_Socket_stream then refuses to connect, so the threads loop
            // waiting for the socket.
            sipserver = prop.getProperty("sipserver");
            // A missing sipport makes parseInt throw, which turns the whole read into false.
            sipport = Integer.parseInt(prop.getProperty("sipport"));
            serverCode = (prop.getProperty("servercode") != null) ? prop.getProperty("servercode") : "s1";
            sipserverinfo = (prop.getProperty("sipserverinfo") != null) ? prop.getProperty("sipserverinfo") : "";

            // Any value other than "true" (case ignored), or no value, gives false.
            sbcgateway = (prop.getProperty("voipgateway") != null) ? ((prop.getProperty("voipgateway").equalsIgnoreCase("true")) ? true : false) : false;
            sbcip = (prop.getProperty("sbcip") != null) ? prop.getProperty("sbcip") : "";
            // Covers a servercode key that is present but blank, since the null check above only
            // handles an absent key.
            if (serverCode.isEmpty()) {
                serverCode = "s1";
            }
            hasMultipleIP = (prop.getProperty("hasMultipleIP") == null) ? false : (prop.getProperty("hasMultipleIP").equalsIgnoreCase("1")) ? true : false;
            remoteDialingIP = (prop.getProperty("remotedialingip") != null) ? prop.getProperty("remotedialingip") : "";
        } catch (Exception e) {
            isSucces = false;
            log.error("Exception at readconfig(a) :" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("exception at readconfig(b) :" + e.getMessage());
                }
            }
        }
        log.debug("Loading data from /etc/default/coral");
        // The second file is loaded into the same Properties object, so it adds to and overrides
        // the keys already read. Only FEATURE_USERS_PORT is taken from it.
        readfile = "/etc/default/coral";
        
         try {
            input = new FileInputStream(readfile);
            prop.load(input);
            // Absent or empty gives 5060. A non-numeric value throws, the method returns false,
            // and the port keeps its earlier value.
            String _feature_user_port = prop.getProperty("FEATURE_USERS_PORT")==null ? "5060" : prop.getProperty("FEATURE_USERS_PORT");
            if (_feature_user_port.isEmpty())
                feature_user_port = 5060;
            else
                feature_user_port = Integer.parseInt(_feature_user_port);
            log.debug("finding feature_user_port value from coralfile:"+feature_user_port);
         } catch (Exception e) {
            isSucces = false;
            log.error("Exception at readconfig(c-coralfile) :" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("exception at readconfig(d-coralfile) :" + e.getMessage());
                }
            }
        }
        return isSucces;
    }
    /**
     * Returns null if the driver class cannot be loaded or the connection is refused. Both cases
     * are only logged, and the thread loops retry every five seconds.
     */
    private static Connection getSwitchdbConnection() {
        Connection conn = null;
        try {
            Class.forName(jdbcDriver);
            try {
                conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
            } catch (SQLException e) {
                log.error("Exception at Create SwitchdbConnection() Error:" + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            log.error("Exception at Create DBClass  for SwitchdbConnection Error:" + e.getMessage());
        }
        return conn;
    }
    
    /**
     * Skips connecting when the host is null, or empty with the port 0. The socket is
     * returned even if auth was never sent, so callers check it with isSocketStreamConnected.
     */
    private static Socket create_Socket_stream(String ip, int port, String pwd) {
        Socket sSocket = null;
        String inputLine = "";
        // A null ip (sipserver missing from app.config) is not connected either.
        if (ip == null || (ip.isEmpty() && port == 0)) {
            log.debug("Error at ip:" + ip + " and port:" + Integer.toString(port));
            return sSocket;
        }
        // After connecting it waits 500 ms, then reads greeting lines until the auth request
        // header appears, and answers with the password followed by a blank line.
        try {
            sSocket = new Socket(ip, port);
            if (sSocket.isConnected()) {
                log.debug("socket_stream connected");
            } else {
                log.debug("socket_stream not connected");
            }
            PrintWriter out = new PrintWriter(sSocket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(sSocket.getInputStream()));
            Thread.sleep(500);
            // readLine has no timeout, so this blocks until the header arrives or the peer closes.
            // If the stream ends first, no auth is sent and the later status probe decides.
            while ((inputLine = in.readLine()) != null) {
                if (inputLine.equalsIgnoreCase("Content-Type: auth/request")) {
                    out.write("auth " + pwd + "\n\n");
                    out.flush();
                    break;
                }

            }
        } catch (SocketException e) {
            log.error("Exception at create_Socket_stream message:" + e.getMessage());
        } catch (UnknownHostException e) {
            log.error("UnknownHostExcpetion at create_Socket message:" + e.getMessage());
        } catch (IOException e) {
            log.error("IOExceptionn at create_Socket_stream message:" + e.getMessage());
        } catch (InterruptedException e) {
            log.error("InterruptedException at create_Socket_stream message:" + e.getMessage());
        }catch (Exception e){
            log.error("InterruptedException at create_Socket_stream message:" + e.getMessage());
        }
        return sSocket;
    }
    /**
     * Treats the socket as live only if an "api status" command returns a non-empty body. A null
     * socket, an IOException, or a reply with no body all count as not connected.
     */
    private static boolean isSocketStreamConnected(Socket sock) {
        boolean isConnected = false;
        String data = "";
        if (sock != null) {
            String switchCmd = "api status";
            data = send_socket_stream(sock, switchCmd);
            if (!data.isEmpty()) {
                isConnected = true;
            }
        }
        return isConnected;
    }
    /**
     * True only when the trivial select returns at least one row. A null connection or an
     * SQLException gives false, which makes the caller reconnect.
     */
    private static boolean isDbConnected(Connection conn) {
        boolean isConnected = false;
        String qry = "select 1 as count";
        PreparedStatement query = null;
        ResultSet rs = null;
        if (conn != null) {
            try {
                query = conn.prepareStatement(qry);
                rs = query.executeQuery();
                while (rs.next()) {
                    isConnected = true;
                }
            } catch (SQLException e) {
                log.error("SQLException at isDbconnected() :" + e.getMessage());
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (query != null) {
                        query.close();
                    }
                } catch (SQLException e) {
                    log.error("SQLException at isDbconnected() :" + e.getMessage());
                }
            }
        } else {
            log.error("Exist due get NULL connection");
        }
        return isConnected;
    }
    /**
     * Synchronized on the class so the two threads cannot interleave a command with another
     * thread's reply on the shared socket. It returns the reply body, or an empty string on
     * IOException or when the socket reports not connected.
     */
    private static synchronized String send_socket_stream(Socket sock, String cmd) {
        String data = "";
        try {
            String inputLine = "";
            if (sock.isConnected()) {
                PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                // CR and LF are stripped so the command stays one line. The trailing blank line is
                // what ends a command on this protocol.
                out.write(cmd.replaceAll("[\\r\\n]", "") + "\n\n");
                out.flush();
                int contentLength = 0;
                // Lines are collected only after a Content-Length header sets a positive length.
                // Each collected line counts with its added newline, so the blank line after the
                // headers adds 1.
                while ((inputLine = in.readLine()) != null) {
                    if (contentLength > 0) {
                        data += inputLine + "\n";

                    }
                    if (inputLine.contains("Content-Length")) {
                        String[] values = inputLine.split(":");
                        contentLength = Integer.parseInt(values[1].trim());
                    }

                    // Stops once the collected text reaches the declared length. For
                    // "Content-Length: 12", the blank separator (1) plus an 11-character body line
                    // with its newline (12) gives 13, which is at least 12, so the loop ends.
                    // Without that header it reads until the stream closes.
                    if (contentLength > 0 && data.length() >= contentLength) {
                        break;
                    }
                }
            }else {
                log.debug("socket net connected (may be die");
            }
        } catch (IOException e) {
            log.error("IOException at send_socket_stream message:" + e.getMessage());
            data = "";
        }
        return data;
    }
    /**
     * Removes CR and LF, and escapes commas as "\,", so a value cannot break out of the {a=b,c=d}
     * variable list. For example, "Smith,John" becomes "Smith\,John".
     */
    private static String channelVarValue(String value) {
        return value.replaceAll("[\\r\\n]", "").replace(",", "\\,");
    }
    /**
     * Looks up the node address for serverCode. The last matching row wins, and no row or an SQL
     * error gives "". The result is trimmed.
     */
    private static String getcurrentIP(Connection _conn) {
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";
        String ipaddress = "";
        try {
            qry = "select ipaddress from pbx.m_nodeconfiguration where servercode=?";
            query = _conn.prepareStatement(qry);
            query.setString(1, serverCode);
            rs = query.executeQuery();
            while (rs.next()) {
                ipaddress = (rs.getString("ipaddress") != null) ? rs.getString("ipaddress") : "";
            }
        } catch (SQLException e) {
            log.error("SQLException at getcurrentIP() :" + e.getMessage());
        }
        return ipaddress.trim();
    }
    /**
     * Returns the system caller number used as origination_caller_id_number. A NULL column, no
     * row, or an error all fall back to "0000".
     */
    private static String getdialoutnumber(Connection _conn) {
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";
        String dialoutnum = "";
        try {
            qry = "select systemcallingnum from pbx.m_systemconfigs";
            query = _conn.prepareStatement(qry);
            rs = query.executeQuery();
            while (rs.next()) {
                dialoutnum = (rs.getString("systemcallingnum") != null) ? rs.getString("systemcallingnum") : "0000";
            }
        } catch (SQLException e) {
            log.error("SQLException at getdialoutnumber() :" + e.getMessage());
        }
        if (dialoutnum.isEmpty()) {
            dialoutnum = "0000";
        }
        return dialoutnum;
    }
    /**
     * Destination the reminder call is connected to. No row, a NULL value, or an error gives "",
     * and that disables reminder dialing.
     */
    private static String getRemainderCallConnectTO(Connection _conn) {
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";
        String connectto = "";
        try {
            qry = "select remaindercallconnectto from pbx.m_systemconfigs";
            query = _conn.prepareStatement(qry);
            rs = query.executeQuery();
            while (rs.next()) {
                connectto = (rs.getString("remaindercallconnectto") != null) ? rs.getString("remaindercallconnectto") : "";
            }
        } catch (SQLException e) {
            log.error("SQLException at getRemainderCallConnectTO() :" + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.error("SQLException at getRemainderCallConnectTO() :" + e.getMessage());
            }
        }

        return connectto;
    }
    /**
     * Seconds before a conference start at which reminders begin. getInt yields 0 for SQL NULL,
     * and no row, an error, or a null connection also give 0, which disables reminders.
     */
    private static int getVoicemailRemainderTime(Connection conn) {
        int remainderTime = 0;
        String qry = "SELECT voicemessage_remaindertime FROM pbx.m_systemconfigs";
        PreparedStatement query = null;
        ResultSet rs = null;

        try {
            if (conn != null) {
                query = conn.prepareStatement(qry);
                rs = query.executeQuery();
                while (rs.next()) {
                    remainderTime = rs.getInt("voicemessage_remaindertime");
                }
            } else {
                log.error("Connection is null in getVoicemailRemainderTime");
            }
        } catch (SQLException e) {
            log.error("SQLException at getVoicemailRemainderTime() :" + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                log.error("SQLException at getVoicemailRemainderTime() :" + ex.getMessage());
            }
        }
        return remainderTime;
    }
    /**
     * Builds "rlucode,virtualip,sgwip,routerid,msfaddr" for one extension. The join matches the
     * RLU server with the extension's code, or any server when the extension has none. The lowest
     * routerid is kept.
     */
    private static String checkExtensionRLUData(Connection conn, String ext) {
        PreparedStatement query = null;
        String qry = "";
        ResultSet rs = null;
        String _rlucode = "", _sbc = "", _sipserver = "", _routerid = "", rtrstr = "",
                extensionRlu = "",msf_sgwip="", msf_sgwip_port="",msf_sgw_str="";
        try {
            // coalesce with different sentinels ('X' and 'Y') keeps two NULL codes from matching
            // each other. The separate empty-code branch handles extensions without a code.
            qry = "select b.msf_sgwip,b.msf_sgwip_port,a.rlucode extensionrlu,b.rlucode,virtualip,sgwip,routerid from pbx.extensions a"
                    + "\tleft join pbx.m_control_rluserver b on coalesce(a.rlucode,'X') = coalesce(b.rlucode,'Y') or coalesce(a.rlucode,'') =''"
                    + " where extension=? order by b.routerid limit 1";
            query = conn.prepareStatement(qry);
            query.setString(1, ext);
            rs = query.executeQuery();
            while (rs.next()) {
                extensionRlu = (rs.getString("extensionrlu") != null) ? rs.getString("extensionrlu") : "";
                // The first field is filled only when the extension itself has an RLU code.
                // Callers use an empty first field to mean "not RLU based" even when a server row
                // was joined.
                if (!extensionRlu.isEmpty()) {
                    _rlucode = (rs.getString("rlucode") != null) ? rs.getString("rlucode") : "";
                }
                _sbc = (rs.getString("virtualip") != null) ? rs.getString("virtualip") : "";
                _sipserver = (rs.getString("sgwip") != null) ? rs.getString("sgwip") : "";
                _routerid = Integer.toString(rs.getInt("routerid"));
                msf_sgwip = (rs.getString("msf_sgwip") != null) ? rs.getString("msf_sgwip") : "";
                // getInt gives 0 for a NULL port, which is why the check below rejects "0".
                msf_sgwip_port = Integer.toString(rs.getInt("msf_sgwip_port"));
            }
        } catch (Exception e) {
            log.error("Exception in getting checkExtensionData, " + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.error("Exception(a) in getting checkExtensionData, " + e.getMessage());
            }
        }  
        if (!msf_sgwip.isEmpty() && !msf_sgwip_port.isEmpty() && !msf_sgwip_port.equalsIgnoreCase("0"))
            msf_sgw_str=msf_sgwip+":"+msf_sgwip_port;
        rtrstr = _rlucode + "," + _sbc + "," + _sipserver + "," + _routerid + ","+msf_sgw_str;
        log.debug("checkExtensionRLUData for extension:" + ext + ", response:" + rtrstr);
        return rtrstr;

    }
    /**
     * Both config reads must succeed before anything else happens. Because of short-circuiting, a
     * failed readconfig skips the second read. After that, the first connection attempts may
     * return null, since each thread retries on its own.
     */
    public static void main(String[] args) {
        System.out.println("conference dialing version:" + alversion);
        PropertyConfigurator
                .configure("/etc/coraltele/logproperties/conferencedialing.properties");
        log.debug("conferencedialing started version :" + alversion);
        if (!readconfig() || !readCallServerManageronfig()) {
            log.debug("loading read config  as well read callserverconfig biling.jdbc.url error");
            return;
        }

        
        // Initial attempts only. A null here is handled by the reconnect loops at the top of each
        // thread.
        dbconn = getSwitchdbConnection();
        serverSocket = create_Socket_stream(sipserver, sipport, pwd);
        // Reminder worker: waits for socket and database, loads its four settings once, then runs
        // one reminder pass every five seconds.
        Thread remainderThread = new Thread("remaindercallthread") {
            private String remainderConnectTo = "";
            private int voiceremainderTime = 0;
            private String dialoutNumber = "";
            private String ipAddress = "";
            // Once set, it is not reset, so later changes to the reminder settings or the node IP
            // are not picked up by this thread.
            boolean fetchData = false;

            public void run() {
                while (true) {
                    //wait until msf socket is connected
                    try {
                        // Blocks all reminder work until the status probe succeeds. Each attempt
                        // closes the old socket, opens a new one, and pauses five seconds.
                        while (!isSocketStreamConnected(serverSocket)) {
                            log.error("[remaindercall] socket not connected");
                            try {
                                if (serverSocket != null) {
                                    serverSocket.close();
                                }
                                serverSocket = create_Socket_stream(sipserver, sipport, pwd);
                                if (serverSocket == null) {
                                    log.error("socket still not connected waiting to conneceted");
                                } else {
                                    if (serverSocket.isConnected()) {
                                        log.debug("[remaindercall] socket now connected waiting to conneceted");
                                    } else {
                                        log.error("[remaindercall] socket still not connected waiting to conneceted");
                                    }
                                }
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                log.error("[remaindercall]current thread InterruptedException");
                            }catch (Exception e) {
                                log.error("[remaindercall] exception at while isSocketstreamconnected( a)" + e.getMessage());
                            }
                        }
                        
                        // Same wait for the database. It runs after the socket check, so both must
                        // be usable before a pass.
                        while (!isDbConnected(dbconn)) {
                            log.error("[remaindercall] database not connected");
                            try {
                                if (dbconn != null) {
                                    dbconn.close();
                                }
                                dbconn = getSwitchdbConnection();
                                if (dbconn == null) {
                                    log.error("s[remaindercall] witch database still not connected ... Trying to connected");
                                } else {
                                    log.debug("[remaindercall] switch database connected ... waiting to connected");
                                }
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                log.error("[remaindercall] current thread InterruptedException :" + e.getMessage());
                            }catch (Exception e) {
                                log.error("[remaindercall] Exception at isDbConnected() :" + e.getMessage());
                            }
                        }
                        if (!fetchData) {
                            remainderConnectTo = getRemainderCallConnectTO(dbconn);
                            voiceremainderTime = getVoicemailRemainderTime(dbconn);
                            dialoutNumber = getdialoutnumber(dbconn);
                            ipAddress = getcurrentIP(dbconn);
                            log.debug("remainderConnectTo:" + remainderConnectTo
                                    + ",voiceremainderTime:" + voiceremainderTime + "[sec],dialoutNumber:" + dialoutNumber);
                            fetchData = true;
                        }
                        // Called even when a setting is missing. remainderDialCall then only logs
                        // why it skipped.
                        remainderDialCall(voiceremainderTime, dialoutNumber, remainderConnectTo,ipAddress);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            log.error("[remaindercall] excption in sleeping threading on thread:" + Thread.currentThread().getName() + " error:" + e.getMessage());
                        }
                    } catch (Exception e) {
                        log.error("[remaindercall] excption in remiander thread error:" + e.getMessage());
                    }
                }
            }
        };
        Thread conferenceThread = new Thread("conferrencecallthread") {
            public void run() {
                conferencedialCall();
            }
        };
        // Neither thread is joined, so main returns here and the two non-daemon threads keep the
        // JVM running.
        conferenceThread.start();
        remainderThread.start();
    }
  
    /**
     * Uses the shared dbconn. It tries the VIP table's office extension first, then the extension
     * table, and in each query the last matching row wins. If the extension table has no row,
     * reading the empty result throws, the error is logged, and "" is returned.
     */
    private static String getParticipantName(String extension) {
        String name = "";
        String qry = "";
        String extqry = "";
        qry = "select name from pbx.m_vipmaster where officeext=?";
        extqry = "select name from pbx.extensions where extension=?";
        PreparedStatement query = null;
        ResultSet rs = null;
        try {
            query = dbconn.prepareStatement(qry);
            query.setString(1, extension);
            rs = query.executeQuery();
            while (rs.next()) {
                name = (rs.getString("name") != null) ? rs.getString("name") : "";
            }
            if (name.isEmpty()) {
                // Closes the first statement before the second query reuses the same variables.
                // The finally block then closes only the second pair.
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }
                query = dbconn.prepareStatement(extqry);
                query.setString(1, extension);
                rs = query.executeQuery();
                rs.next();
                name = (rs.getString("name") != null) ? rs.getString("name") : "";
            }
        } catch (Exception e) {
            log.error("Exception at getParticipantName() Error:" + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                log.error("Exception at getParticipantName() Error:" + ex.getMessage());
            }
        }
        return name;
    }
    /**
     * Sends the originate through bgapi, so the reply only acknowledges the background job and
     * says nothing about the call result. The row is then marked dialed and reminder-done whatever
     * the call outcome, so neither thread selects it again. Redialing on no answer is left to
     * originate_retries.
     */
    private static void makecall(Socket sock, Connection conn, String cmd, int dialid) {
        try {
            String qry = "";

            log.debug("Execute Command: " + cmd);
            String data = send_socket_stream(sock, "api bgapi " + cmd);
            log.debug("Command Result:" + data);
            qry = "update pbx.t_conferenceparticipant set dialed=true,remainderdial=true where id=?";
            PreparedStatement query = null;
            query = conn.prepareStatement(qry);
            query.setInt(1, dialid);
            query.executeUpdate();
            query.close();
        } catch (Exception e) {
            log.error("exception at makecall() :" + e.getMessage());
        }
    }
    /*sbci ip proxy-state-machine*/
    private static String getSBIIPFromStateMachine()
    {
        URL url = null;
        String desiredUrl = "http://127.0.0.1:8989/lastVia";
        HttpURLConnection connection = null;
        StringBuffer content = null;
        try
        {
                    // GETs the local state machine's lastVia resource with 100 ms connect and read
                    // timeouts. The body lines are joined without separators, and a non-200 status
                    // or any exception gives "".
                    url = new URL(desiredUrl);
                    // setFollowRedirects is static in HttpURLConnection, so it turns off redirect
                    // following for every connection in this JVM.
                    HttpURLConnection.setFollowRedirects(false);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(100);
                    connection.setReadTimeout(100);
                    connection.connect();

                    // get response as String
                    int responseCode = connection.getResponseCode();


                    switch (responseCode) {
                       case 200:
                          BufferedReader in = new BufferedReader ( new InputStreamReader(connection.getInputStream()));
                          content = new StringBuffer();

                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine);
                        }
                        in.close();
                          break;
                       default:
                          log.error("getSBIIPFromStateMachine(a) responsecode:"+Integer.toString(responseCode));
                          break;
                    }
            }catch (Exception e) {
            log.error("Exception at getSBIIPFromStateMachine(b) error:" + e.getMessage());

        }finally {
            if (connection !=null)
            connection.disconnect();
        }
        return content != null ? content.toString() : "";
    }
    /**
     * Conference worker loop. Per pass: wait for the socket, wait for the database, load the
     * caller number and node IP once, dial every matching participant, then sleep five seconds.
     */
    private static void conferencedialCall() {

        int retrycount = 0, retrydelay = 0;
        int nooftry = 0, rowid = 0, rptt = 0, ismoderator = 0;
        // These values live across rows and passes. Each row reassigns every field it uses before
        // building its command.
        String extension = "", participantname = "",customsetdata = "",roomname = "",conferencecode = "",max_participant = "", switchcmd = "",dialoutnum = "", ip = "", conferencegreetings = "";
        boolean conf_announcement, rec, systemconfig = false;
        PreparedStatement query = null;
        ResultSet rs = null;
        while (true) {
            //wait until msf socket is connected
            try {
                while (!isSocketStreamConnected(serverSocket)) {
                    log.error("[ConferenceCall] socket not connected");
                    try {
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                        serverSocket = create_Socket_stream(sipserver, sipport, pwd);
                        if (serverSocket == null) {
                            log.error("[ConferenceCall]socket still not connected waiting to conneceted");
                        } else {
                            if (serverSocket.isConnected()) {
                                log.debug("[ConferenceCall]socket now connected waiting to conneceted");
                            } else {
                                log.error("[ConferenceCall]socket still not connected waiting to conneceted");
                            }
                        }
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        log.error("[ConferenceCall]current thread InterruptedException");
                    } catch (Exception e) {
                        log.error("[ConferenceCall]exception at while isSocketstreamconnected( a)" + e.getMessage());
                    }
                }
  
                while (!isDbConnected(dbconn)) {
                    log.error("[ConferenceCall]database not connected");
                    try {
                        if (dbconn != null) {
                            dbconn.close();
                        }
                        dbconn = getSwitchdbConnection();
                        if (dbconn == null) {
                            log.error("[ConferenceCall]switch database still not connected ... Trying to connected");
                        } else {
                            log.debug("[ConferenceCall]switch database connected ... waiting to connected");
                        }
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        log.error("[ConferenceCall]current thread InterruptedException :" + e.getMessage());
                    }catch (Exception e) {
                        log.error("[ConferenceCall]Exception at isDbConnected() :" + e.getMessage());
                    }
                }
                // The caller number and node IP are loaded once per thread. An empty node IP exits
                // the outer while loop, which ends conference dialing for good while the reminder
                // thread keeps running.
                if (!systemconfig) {
                    dialoutnum = getdialoutnumber(dbconn);
                    ip = getcurrentIP(dbconn);
                    if (ip.isEmpty())
                    {
                        log.error("can't running with empty ipdrress of nodeconfiguration for servercode:"+serverCode);
                        break;
                    }
                    systemconfig = true;
                }
              
                try {
                    log.debug("Checking conferenceCall dialing process");
                    // Selects participants of today's active, dialer-assisted conferences whose
                    // fromtime–totime window contains the current time. Rows must be undialed,
                    // have nooftry below retrycount, and carry a non-empty access code matching
                    // the conference. Newest rows come first.
                    String stmt = "select a.coral_conf_greetings_path,b.ismoderatorrecord,a.rptt,b.accesscode,b.id,a.retrycount,a.retrydelay,a.recording,a.nameannouncementrequired, b.extensions,b.participantname,b.nooftry,c.roomname,c.maxparticipants"
                            + " from pbx.t_conferenceparticipant b"
                            + " left join pbx.t_configureconferencer a on a.id=b.t_configureconferencerid"
                            + " left join pbx.m_conferenceroom c on a.roomid=c.id"
                            + " where  now()::time between a.fromtime and a.totime"
                            + " and a.scheduleddate::date = now()::date and a.active=true"
                            + " and a.dialerassisted=1 and b.dialed=false and b.nooftry < a.retrycount and coalesce(b.accesscode ,'')<>'' and a.accesscode=b.accesscode order by b.createdon desc";

                    query = dbconn.prepareStatement(stmt);
                    log.debug("Conference dialingCall qry:"+query.toString());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        rowid = rs.getInt("id");
                        retrycount = rs.getInt("retrycount");
                        retrydelay = rs.getInt("retrydelay");
                        nooftry = rs.getInt("nooftry");
                        // Integer flags count as true only when equal to 1.
                        rec = ((rs.getInt("recording") == 1) ? true : false);
                        extension = (rs.getString("extensions") != null) ? rs.getString("extensions") : "";
                        participantname = (rs.getString("participantname") != null) ? rs.getString("participantname") : "";
                        roomname = (rs.getString("roomname") != null) ? rs.getString("roomname") : "";
                        conf_announcement = ((rs.getInt("nameannouncementrequired") == 1) ? true : false);
                        max_participant = (rs.getString("maxparticipants") != null) ? rs.getString("maxparticipants") : "";
                        conferencecode = (rs.getString("accesscode") != null) ? rs.getString("accesscode") : "";
                        rptt = rs.getInt("rptt");

                        ismoderator = rs.getInt("ismoderatorrecord");
                        conferencegreetings = (rs.getString("coral_conf_greetings_path") != null) ? rs.getString("coral_conf_greetings_path") : "";

                        // A blank stored name is looked up by extension. Spaces then become
                        // underscores for the caller and member name variables.
                        if (participantname.isEmpty()) {
                            participantname = getParticipantName(extension);
                        }
                        roomname = roomname.trim();
                        extension = extension.trim();
                        participantname = participantname.trim();
                        participantname = participantname.replace(" ", "_");

                        // Channel variables for the originate. For example, retrycount 3 and
                        // retrydelay 10000 give originate_retries=3 and
                        // originate_retry_sleep_ms=10000. The greeting variable is added only when
                        // a path is set, and the mute header only when rptt is 1 and the row is
                        // not a moderator record.
                        customsetdata = "absolute_codec_string='PCMU,PCMA',originate_retries=" + Integer.toString(retrycount)
                                + ",originate_retry_sleep_ms=" + Integer.toString(retrydelay)
                                + ",origination_caller_id_number=" + channelVarValue(dialoutnum.trim())
                                + ",sip_h_X-coral_dial_type=ConferenceCall"
                                + ",origination_caller_id_name=ConferenceCall"
                                + ",origination_callee_id_name=" + channelVarValue(participantname)
                                + ",origination_callee_id_number=" + channelVarValue(extension)
                                + ",conf_accesscode=" + channelVarValue(conferencecode.trim())
                                + ",conf_recording=" + Boolean.toString(rec)
                                + ",coral_conf_room_num=" + channelVarValue(roomname)
                                + ",coral_conf_max_member=" + channelVarValue(max_participant.trim())
                                + ",coral_conf_membername=" + channelVarValue(participantname)
                                + ",totaltry=" + Integer.toString(retrycount)
                                + ",nooftry=" + Integer.toString(nooftry) + ",coral_dialid=" + Integer.toString(rowid) + ",ignore_early_media=true,"
                                + ((!conferencegreetings.isEmpty()) ? "coral_conf_greetings=" + channelVarValue(conferencegreetings) + "," : "") + ((rptt == 1 && ismoderator == 0) ? "sip_h_X-coral_mute_caller=true" : "");

                        String dialsbcip = "";
                        // With hasMultipleIP the RLU lookup is skipped entirely. The gateway comes
                        // from the state machine, or else the last known sbcip.
                        if (hasMultipleIP){
                            String statemchinsbcip = getSBIIPFromStateMachine();
                            log.debug("Get SBCIP form State Machine:"+statemchinsbcip);
                            
                            if (!statemchinsbcip.isEmpty()) {
                                log.debug("Update SBCIP new:" + statemchinsbcip +",oldip:"+sbcip);
                                sbcip = statemchinsbcip;
                            }
                        }
                        else{

                        String extdata = checkExtensionRLUData(dbconn, extension);
                        if (!extdata.isEmpty()) {
                            if (!extdata.split(",", -1)[0].isEmpty()) /*rlucode not empty*/ {
                                log.debug("On RLU based Extension:" + extension + " dialing to rlu callserver:" + extdata.split(",", -1)[0]+"["+extdata.split(",", -1)[1]+"]"+",feature_user_port:"+feature_user_port);
                                // The RLU address is for this participant only; the shared sbcip
                                // stays for the others.
                                dialsbcip = extdata.split(",", -1)[1]+":"+feature_user_port;
                            }
                        }
                        }
                        // Falls back to the shared gateway address when no RLU address was chosen.
                        if (dialsbcip.isEmpty()) {
                            dialsbcip = sbcip;
                        }
                       log.debug("remoteDialingIP:"+remoteDialingIP);
                        
                        // Target precedence: remoteDialingIP if set, else dialsbcip when
                        // sbcgateway is on and it is non-empty, else the node IP. The room name is
                        // the dialplan extension, and the last word picks the XML context, with or
                        // without the name announcement.
                        if (conf_announcement) {

                            switchcmd = "originate {" + customsetdata + "}"
                                    + (!remoteDialingIP.isEmpty() ? "sofia/internal/" + extension + "@" + remoteDialingIP : (sbcgateway && !dialsbcip.isEmpty()) ?  "sofia/internal/" + extension + "@" + dialsbcip : "sofia/internal/" + extension + "@" + ip) + " "
                                    + roomname + " XML confname_announcement";

                        } else {
                            switchcmd = "originate {" + customsetdata + "}"
                                    + (!remoteDialingIP.isEmpty() ? "sofia/internal/" + extension + "@" + remoteDialingIP : (sbcgateway && !dialsbcip.isEmpty()) ? "sofia/internal/" + extension + "@" + dialsbcip : "sofia/internal/" + extension + "@" + ip) + " "
                                    + roomname + " XML addconference";

                        }
                       // One command per row, sent inside the result-set loop, so the rows of a
                       // pass are dialed one after another over the shared socket.
                       makecall(serverSocket, dbconn, switchcmd, rowid);
                       
                    }
                } catch (Exception e) {
                    log.error("Exception at conference dial query execution :" + e.getMessage());
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (query != null) {
                            query.close();
                        }

                    } catch (Exception e) {
                        log.error("Exception at conference dial query execution :" + e.getMessage());
                    }
                }
                // Fixed five-second gap between polls, which bounds how soon a newly opened window
                // gets dialed.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    log.error("current thread InterruptedException :" + e.getMessage());
                }
            } catch (Exception e) {
                log.error("excption in conference dial thread error:" + e.getMessage());
            }
        }
    }
    
      /**
       * Unlike makecall, this sets only remainderdial. The conference thread still dials the same
       * row once its window opens, because dialed stays false.
       */
      private static void makeRemindercall(Socket sock, Connection conn, String cmd, int dialid) {
        try {
            log.debug("make reminder call started");
            String qry = "";
            PreparedStatement query = null;

            log.debug("Execute reminder Command: " + cmd);
            String data = send_socket_stream(sock, "api bgapi " + cmd);
            log.debug("Command Result:" + data);
            qry = "update pbx.t_conferenceparticipant set  remainderdial=true where id=?";
            query = conn.prepareStatement(qry);
            query.setInt(1, dialid);
            query.executeUpdate();
            query.close();
        } catch (Exception e) {
            log.error("exception at makeRemindercall() :" + e.getMessage());
        }
    }

    /**
     * Runs one reminder pass only when all three settings are present, and otherwise only logs
     * why. Each matching row gets one call to remainderConnectTo and is then flagged so it is not
     * reminded again.
     */
    private static void remainderDialCall(int remaindertime, String dialoutNum, String remainderConnectTo,String ipaddress) {
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";
        String extension = "";
        String customsetdata = "";
        String switchcmd = "";
        if (remaindertime > 0 && !dialoutNum.isEmpty() && !remainderConnectTo.isEmpty()) {
            try {
                log.debug("Checking conference remainderdial process");
                // Window runs from remaindertime seconds before fromtime up to fromtime. For
                // example, 300 seconds and fromtime 10:00 select rows between 09:55 and 10:00.
                // Meet-me conferences qualify as well as dialer-assisted ones.
                qry = "SELECT b.extensions,b.id FROM pbx.t_conferenceparticipant b "
                        + "LEFT JOIN pbx.t_configureconferencer a ON a.id = b.t_configureconferencerid "
                        + "LEFT JOIN pbx.m_conferenceroom c ON a.roomid = c.id "
                        + "WHERE a.scheduleddate::date = now()::date "
                        + "AND a.active = true AND (a.dialerassisted = 1 or a.meetmeconference=1) AND b.dialed = false "
                        + "AND coalesce(b.accesscode, '') <> '' AND a.accesscode = b.accesscode AND b.remainderdial = false "
                        + "AND now()::time between (a.fromtime - INTERVAL '" + Integer.toString(remaindertime) + " second') and a.fromtime"
                        + " ORDER BY b.createdon DESC";

                query = dbconn.prepareStatement(qry);
                rs = query.executeQuery();
                while (rs.next()) {
                    int rowid = rs.getInt("id");
                    extension = (rs.getString("extensions") != null) ? rs.getString("extensions") : "";
                    // Minimal variable set: caller number, codecs and ignoring early media. No
                    // conference variables are passed, since the call is not joined to a room.
                    customsetdata= "ignore_early_media=true,origination_caller_id_number="+channelVarValue(dialoutNum.trim())+",absolute_codec_string='PCMU,PCMA'";
                    log.debug("Execute to dial Conference Number:"+extension);
                    // Same state-machine refresh as the conference dialer, also written back to
                    // the shared sbcip.
                    if (hasMultipleIP){
                            String statemchinsbcip = getSBIIPFromStateMachine();
                            log.debug("Get SBCIP form State Machine:"+statemchinsbcip);
                            
                            if (!statemchinsbcip.isEmpty()) {
                                log.debug("Update SBCIP new:" + statemchinsbcip +",oldip:"+sbcip);
                                sbcip = statemchinsbcip;
                            }
                    }
                    // Here the RLU lookup runs even with hasMultipleIP, so an RLU virtual IP
                    // overrides the state-machine address. It is used without a port.
                    String dialsbcip = sbcip;
                    String extdata = checkExtensionRLUData(dbconn, extension);
                        if (!extdata.isEmpty() ) {
                            if (!extdata.split(",", -1)[0].isEmpty()) /*rlucode not empty*/ {
                                log.debug("On RLU based Extension:" + extension + " dialing to rlu callserver:" + extdata.split(",", -1)[0]+"["+extdata.split(",", -1)[1]+"]");
                                dialsbcip = extdata.split(",", -1)[1];
                            }
                           
                        }
                    
                    // remoteDialingIP is not considered here; the target is the RLU address or else
                    // sbcip when the gateway flag is on and it is non-empty, else the node IP, and
                    // the call is connected to remainderConnectTo in the default context.
                    switchcmd = "originate {" + customsetdata + "}"
                            +((sbcgateway && !dialsbcip.isEmpty()) ? "sofia/internal/" + extension + "@" + dialsbcip : "sofia/internal/" + extension + "@" + ipaddress) +" "+remainderConnectTo+" XML default ";
                    // Sent in the same way as conference calls. The update sets only the reminder
                    // flag for this row id.
                    makeRemindercall(serverSocket, dbconn, switchcmd, rowid);
                }
            } catch (Exception e) {
                log.error("[remainderdial] thread InterruptedException :" + e.getMessage());
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (query != null) {
                        query.close();
                    }
                } catch (Exception e) {
                    log.error("[remainderdial] thread Exception :" + e.getMessage());
                }
            }
        } else {
            log.error("Could Not execute remainder dial number due to missing either remaindertime:" + remaindertime + ",dialoutnumber:" + dialoutNum + ",remianderConnectTOnumber:" + remainderConnectTo);
        }
    }
}
