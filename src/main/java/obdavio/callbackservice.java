/*
 * Runs as a standalone polling daemon that places queued callback calls through a call switch.
 * main loads a properties file, opens a text socket to the switch's command port and two JDBC
 * connections, then loops. On each pass it confirms the socket and databases answer, reads pending
 * pbx.t_callback rows, deletes rows that reached the retry limit, and works out whether the caller
 * sits on another node. It then checks that both parties are idle in basic_calls, bumps the stored
 * try count and sends an originate command over the socket. All state lives in static fields that
 * readConfig, getAttachedIpInfo and systemConfig fill before the loop reads them, so that order
 * matters; socket and database failures lead to a reconnect every 10 s rather than an exit.
 */
package obdavio;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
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
 * Static-only entry point; every helper below reads or writes the shared static fields, so the
 * class is not meant to be instantiated or run twice in one JVM.
 */
public class callbackservice {

    /**
     * Logger named by the simple class name; its appenders come from the properties file that main
     * configures before the first debug call.
     */
    final static Logger log = Logger.getLogger(callbackservice.class.getSimpleName());
    /**
     * Printed to stdout and logged at startup only.
     */
    private static String callbackversion = "1.0.0.24";
    /**
     * Port used by getManagementIp when fetching the remote node's page; it is not read from the
     * config file.
     */
    private static String ipport = "8080";
    private static String sipserver;
    /**
     * Command port of the switch socket; readConfig falls back to 8021 when the key is missing.
     */
    private static int sipport;
    /**
     * Optional port appended to the switch address in different-server dial strings; 0 means no
     * ":port" suffix is written.
     */
    private static int callbackport = 0;
    /**
     * Sent in the "auth" line once the switch socket asks for authentication; it is not read from
     * the config file.
     */
    private static String pwd = "ClueCon";
    /**
     * Shared by main and initiateCall: main replaces it on reconnect, and makecall writes
     * originate commands to it.
     */
    private static Socket serverSocket = null;

    /**
     * Driver class loaded by both getSwitchdbConnection and getCoralappsdbConnection; the JDBC
     * user and password below are also reused for remote node connections in getRluConnection.
     */
    private static String jdbcDriver = "";
    private static String jdbcUrl = "";
    private static String jdbcUser = "";
    private static String jdbcPassword = "";
    private static String coralappsUser = "";
    private static String coralappsPwd = "";
    private static String coralappUrl = "";

    /**
     * Passed to checkRluInfo to pick failover gateway rows for this server; readConfig never
     * leaves it empty.
     */
    private static String serverCode = "";
    /**
     * Comma-joined "iface:ip" list of this host's global IPv4 addresses, filled once at startup
     * and matched by isIpOnServer.
     */
    private static String attachedIP = "";
    /**
     * Day window for pending callbacks, set by systemConfig and raised from 0 to 1.
     */
    private static int noofoldday_callback;
    /**
     * Try limit per callback row, set by systemConfig and raised from 0 to 1; rows whose nooftry
     * has reached it are deleted in main.
     */
    private static int maxtry_callback;
    /**
     * Makes systemConfig run only on the first pass where both databases answer; later database
     * reconnects do not reread it.
     */
    private static boolean isSystemConfigFetch = false;

    /**
     * Loads /etc/coraltele/conf/app.config into the static fields and returns false only when the
     * file cannot be opened or read. Missing keys become "" or a default.
     */
    private static boolean readConfig() {
        Properties prop = new Properties();
        InputStream input = null;
        boolean sucess = false;
        String fileName = "/etc/coraltele/conf/app.config";

        try {
            input = new FileInputStream(fileName);
            prop.load(input);

            jdbcDriver = prop.getProperty("jdbcdriver") != null ? prop.getProperty("jdbcdriver") : "";
            jdbcUrl = prop.getProperty("jdbcUrl") != null ? prop.getProperty("jdbcUrl") : "";
            jdbcUser = prop.getProperty("jdbcuser") != null ? prop.getProperty("jdbcuser") : "";
            jdbcPassword = prop.getProperty("jdbcpassword") != null ? prop.getProperty("jdbcpassword") : "";

            sipserver = prop.getProperty("sipserver") != null ? prop.getProperty("sipserver") : "";
            // A non-numeric sipport or callbackport value throws NumberFormatException, which the
            // IOException catch does not handle, so it leaves main.
            sipport = Integer.parseInt(prop.getProperty("sipport") != null ? prop.getProperty("sipport") : "8021");

            coralappsPwd = prop.getProperty("coralappspassword") != null ? prop.getProperty("coralappspassword") : "";
            coralappUrl = prop.getProperty("coralappsurl") != null ? prop.getProperty("coralappsurl") : "";
            coralappsUser = prop.getProperty("coralappsuser") != null ? prop.getProperty("coralappsuser") : "";

            serverCode = prop.getProperty("servercode") != null ? prop.getProperty("servercode") : "s1";
            callbackport = Integer.parseInt(prop.getProperty("callbackport") != null ? prop.getProperty("callbackport") : "0");

            // The ternary above only covers a missing key; a key present with an empty value also
            // ends up as "s1".
            if (serverCode.isEmpty()) {
                serverCode = "s1";
            }

            sucess = true;

        } catch (IOException ex) {
            sucess = false;
            log.error("Exception at loading config Error:" + ex.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("Exception at loading config Error:" + e.getMessage());
                }
            }
        }

        return sucess;
    }

    /**
     * Returns null when the driver class is missing or the connection fails; callers detect that
     * through isDbConnected, which treats null as down.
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
     * Same as getSwitchdbConnection but for the second database URL and credentials, still using
     * the shared jdbcDriver class.
     */
    private static Connection getCoralappsdbConnection() {
        Connection conn = null;
        try {
            Class.forName(jdbcDriver);
            try {
                conn = DriverManager.getConnection(coralappUrl, coralappsUser, coralappsPwd);
            } catch (SQLException e) {
                log.error("Exception at Create CoralappsdbConnection() Error:" + e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            log.error("Exception at Create DBClass for CoralappsdbConnection Error:" + e.getMessage());

        }
        return conn;
    }

    /**
     * Opens the switch command socket and answers its authentication prompt. It returns null only
     * when the Socket constructor throws; later failures still return the opened socket. The reply
     * to the auth line is not read here, so it stays in the stream for the next reader.
     */
    private static Socket create_Socket_stream(String ip, int port, String pwd) {
        Socket sSocket = null;
        PrintWriter out;
        BufferedReader in;
        String inputLine = "";
        // The connect is attempted when either the host is non-empty or the port is non-zero.
        if (!ip.isEmpty() || port != 0) {
            try {
                sSocket = new Socket(ip, port);
                if (sSocket.isConnected()) {
                    log.debug("socket_stream connected");
                } else {
                    log.debug("socket_stream not connected");
                }

                out = new PrintWriter(sSocket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(sSocket.getInputStream()));
                // Gives the switch half a second to send its greeting before reading.
                Thread.sleep(500);

                // Lines are skipped until the exact prompt line is seen (case-insensitive). If the
                // stream ends first, no auth is sent and the unauthenticated socket is returned.
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.equalsIgnoreCase("Content-Type: auth/request")) {
                        // The command ends with an empty line, which the switch protocol uses to
                        // mark the end of a command.
                        out.write("auth " + pwd + "\n\n");
                        out.flush();
                        break;
                    }
                }
            } catch (SocketException e) {
                log.error("SocketException at create_Socket_stream message:" + e.getMessage());
            } catch (UnknownHostException e) {
                log.error("UnknownHostException at create_Socket_stream message:" + e.getMessage());
            } catch (IOException e) {
                log.error("IOException at create_Socket_stream message:" + e.getMessage());
            } catch (InterruptedException e) {
                log.error("InterruptedException at create_Socket_stream message:" + e.getMessage());
            }
        } else {
            log.debug("Error at ip: " + ip + " and port: " + Integer.toString(port));
        }
        return sSocket;

    }

    /**
     * Sends one command and returns the body of the reply framed by a Content-Length header, or ""
     * on IOException or a disconnected socket. A new reader is wrapped around the socket stream on
     * every call, and no read timeout is set in this code, so a silent peer blocks here.
     */
    private static String send_socket_stream(Socket sock, String cmd) {
        PrintWriter out;
        BufferedReader in;
        String inputLine = "";
        int contentLength = 0;
        String data = "";
        try {
            if (sock.isConnected()) {
                out = new PrintWriter(sock.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                out.write(cmd + "\n\n");
                out.flush();

                while ((inputLine = in.readLine()) != null) {
                    // Accumulation starts only on the line after the Content-Length header,
                    // because this check runs before the header is parsed; the header line itself
                    // is never part of the result.
                    if (contentLength > 0) {
                        // Each line adds its text plus one "\n", and those added newlines count
                        // toward the length test below.
                        data += inputLine + "\n";
                    }

                    if (inputLine.contains("Content-Length")) {
                        String[] values = inputLine.split(":");
                        // For example, "Content-Length: 8" gives 8. A following blank line adds 1
                        // character, and a body line "UP 0 day" brings the total to 10, which ends
                        // the loop.
                        contentLength = Integer.parseInt(values[1].trim());
                    }

                    if (contentLength > 0) {
                        if (data.length() >= contentLength) {
                            break;
                        }

                    }
                }
            } else {
                log.debug("socket not connected (may be die)");
            }
        } catch (IOException e) {
            data = "";
            log.error("IOException at send_socket_stream message:" + e.getMessage());
        }

        return data;

    }

    /**
     * The socket counts as alive when an "api status" command returns a non-empty body. A null
     * socket, a read error, or a reply without Content-Length all give false.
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
     * A connection counts as usable when "select 1" returns at least one row. A null connection or
     * any SQLException yields false, so a stale connection is detected here rather than when the
     * callback query runs.
     */
    private static boolean isDbConnected(Connection conn) {
        boolean isConnected = false;
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "select 1 as count";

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
     * Prefixes the dial string with "api bgapi " and discards the reply. The 2 s pause after each
     * send spaces out successive originate commands within one poll.
     */
    private static void makecall(Socket sock, String cmd) {
        try {
            log.debug("Execute Command: " + cmd);
            send_socket_stream(sock, "api bgapi " + cmd);
            Thread.sleep(2000);
        } catch (Exception e) {
            log.error("exception at makecall () :" + e.getMessage());

        }

    }

    /**
     * Startup order matters: logging is configured, then readConfig fills the connection fields,
     * then getAttachedIpInfo must run before any checkRluInfo call, and only then are the socket
     * and connections opened.
     */
    public static void main(String[] args) {
        System.out.println("version:" + callbackversion);
        PropertyConfigurator.configure("/etc/coraltele/logproperties/callback.properties");
        log.debug("Callback version is :" + callbackversion);
        // These hold the last database check results so the reconnect branch knows which
        // connection to rebuild.
        boolean switchdb = false;
        boolean coralappsdb = false;
        PreparedStatement query = null;
        ResultSet rs = null;

        String fromuser = "";
        String touser = "";
        String callerrlucode = "";
        String _rluip = "";
        String rlucode = "";
        String qry = "";
        int callbackid = 0;
        int nooftry = 0;
        boolean isfromuserActive = false;
        boolean istoUserActive = false;
        String callbackdummynumber = "";
        Connection coralappsConn = null;
        Connection switchConn = null;
        Connection customConnection = null;
        boolean isSameRLUCall = false;

        //read config
        if (!readConfig()) {
            log.debug("Error to read config parameter");
            return;
        }

        //check current server attached ip information
        attachedIP = getAttachedIpInfo();
        log.debug("Finding Attached IP Info:" + attachedIP);

        // connect serverSocket
        serverSocket = create_Socket_stream(sipserver, sipport, pwd);

        coralappsConn = getCoralappsdbConnection();
        switchConn = getSwitchdbConnection();

        // Outer loop gates on the switch socket; the inner loop gates on both databases. Each
        // successful poll breaks back out so the socket is rechecked before every poll.
        while (true) {
            if (isSocketStreamConnected(serverSocket)) {
                while (true) {
                    // the coralapps database is only checked once the switch database is up
                    if ((switchdb = isDbConnected(switchConn)) && (coralappsdb = isDbConnected(coralappsConn))) {
                        // A failed systemConfig read ends the process here instead of retrying.
                        if (!isSystemConfigFetch) {
                            //read system config
                            if (!systemConfig(switchConn)) {
                                log.debug("system config read error");
                                return;
                            }

                            log.debug("SystemConfig getparam maxtry:" + Integer.toString(maxtry_callback) + " noofoldday_callback:" + Integer.toString(noofoldday_callback));
                            isSystemConfigFetch = true;
                        }

                        try {
                            // All per-row variables are reset before each poll, though the row
                            // loop below overwrites them for every row.
                            isSameRLUCall = false;
                            callerrlucode = "";
                            fromuser = "";
                            touser = "";
                            _rluip = "";
                            callbackid = 0;
                            isfromuserActive = false;
                            istoUserActive = false;
                            nooftry = 0;
                            rlucode = "";
                            callbackdummynumber = "";
                            // For example, with noofoldday_callback 3 a row qualifies when its
                            // creation date is later than the date three days ago, so today and
                            // the two previous days. The day count comes from an int, and the
                            // window is recomputed on every poll.
                            qry = "select id,fromuser,touser,nooftry,callbackdummynumber from pbx.t_callback where expired = false and waitforactivity = false and coalesce(fromuser,'')<>'' and coalesce(touser,'')<>'' and createdon::date > (now() - interval '" + Integer.toString(noofoldday_callback) + " day')::date";
                            query = switchConn.prepareStatement(qry);
                            rs = query.executeQuery();
                            while (rs.next()) {
                                fromuser = rs.getString("fromuser") != null ? rs.getString("fromuser") : "";
                                touser = rs.getString("touser") != null ? rs.getString("touser") : "";
                                callbackid = rs.getInt("id");
                                nooftry = rs.getInt("nooftry");

                                // check max attempt for the callback ids
                                if (nooftry >= maxtry_callback) {
                                    if (checkmaxtryCallBack(switchConn, callbackid)) {
                                        log.debug("skip callbackcall for fromuser:" + fromuser + " touser:" + touser + " callbackid:" + Integer.toString(callbackid) + " due to maxtry attempted");
                                        continue;
                                    }
                                }

                                // find callbackcall details and prepare callbackcall
                                log.debug("initiate callback for fromuser:" + fromuser + " touser:" + touser + " callbackid:" + Integer.toString(callbackid));

                                callerrlucode = getRluCode(switchConn, fromuser);
                                // The callee's node code decides both the remote check in
                                // checkRluInfo and the profile used in the dial string.
                                rlucode = getRluCode(switchConn, touser);
                                callbackdummynumber = rs.getString("callbackdummynumber") != null ? rs.getString("callbackdummynumber") : "";
                                log.debug("touser:" + touser + " rlucode:" + rlucode);

                                //check rluip exists for fromuser
                                String[] rluinfo = checkRluInfo(switchConn, fromuser, rlucode, serverCode).split(",", -1);
                                log.debug("Fromuser:" + fromuser + " ,rlunodeip:" + rluinfo[0] + ",rlucode:" + rluinfo[1]);

                                _rluip = rluinfo[0];

                                // A non-empty address means the caller lives on another node whose
                                // address is not attached to this host.
                                if (!_rluip.isEmpty()) {
                                    log.debug("Fromuser:" + fromuser + " defind on rluserver:" + _rluip);
                                    log.debug("Fromuser:" + fromuser + " trying to connect custom connection from:" + _rluip);
                                    // The virtual address is turned into a management address
                                    // through the node's HTTP page. If that lookup returns "",
                                    // getRluConnection returns null and the else branch below
                                    // runs.
                                    customConnection = getRluConnection(getManagementIp(_rluip, ipport));

                                    if (customConnection != null) {
                                        //check isFromUser active
                                        isfromuserActive = isactive(customConnection, fromuser);

                                        //check isToUser active
                                        istoUserActive = isactive(switchConn, touser);

                                    } else {
                                        log.debug("Fromuser:" + fromuser + " failed to make custom connection from:" + _rluip);
                                        log.debug("Callback can not be apply for failed remote rlu connection");
                                        // Marking the caller as active blocks the call for this
                                        // poll only; the row stays pending and is retried on the
                                        // next pass.
                                        isfromuserActive = true;

                                    }

                                    //close custom connection
                                    closeConnection(customConnection);

                                } else {
                                    // The caller's node address matched this host, the node codes
                                    // agree, or the data was incomplete, so both parties are
                                    // checked against the local switch database.
                                    isSameRLUCall = true;
                                    log.debug("Fromuser:" + fromuser + " defind on currentserver");
                                    //information defind on same switch

                                    //check isFromUser active
                                    isfromuserActive = isactive(switchConn, fromuser);

                                    //check isToUser active
                                    istoUserActive = isactive(switchConn, touser);

                                }

                                // A failed isactive query returns false, so a database error on
                                // either check counts as idle.
                                if (!isfromuserActive && !istoUserActive) {
                                    //prepare callbackcall

                                    log.debug("preparing callbackcall fromuser:" + fromuser + " touser:" + touser);
                                    // The count is stored before dialing, so a dial that fails
                                    // still uses up a try. For example, a stored 0 becomes 1, is
                                    // written back, and is sent as nooftry=1 in the dial string.
                                    nooftry++;
                                    updatetryattempt(switchConn, callbackid, nooftry, fromuser, touser);

                                    initiateCall(switchConn, fromuser, touser, callbackid, _rluip, rlucode, nooftry, isSameRLUCall, callbackdummynumber);

                                } else {
                                    log.debug("Failed to prepare callbackcall fromuser:" + fromuser + " touser:" + touser + " due to active any call either fromuser or touser");
                                }

                            }

                        } catch (SQLException e) {
                            log.error("fetching callback data error:" + e.getMessage());
                        } finally {
                            try {
                                if (query != null) {
                                    query.close();
                                }
                                if (rs != null) {
                                    rs.close();
                                }
                            } catch (Exception e) {
                                log.error("fetching callback data error:" + e.getMessage());
                            }
                        }

                        try {
                            // Wait between polls when both databases are up.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            log.error("current thread InterruptedException :" + e.getMessage());
                        } catch (Exception e) {
                            log.error("Exception at while Dialoutrs.next () " + e.getMessage());
                        }

                        // recheck the socket before the next poll
                        break;

                    } else {
                        // Reached when either check failed. Because && skipped the second check,
                        // coralappsdb keeps its previous pass's value whenever the switch check
                        // fails.
                        log.debug("database not connected");
                        try {
                            // Only the connection that failed its check is closed and reopened; a
                            // new connection that is still null is retried after the next 10 s
                            // wait.
                            if (!switchdb) {
                                closeConnection(switchConn);
                                switchConn = getSwitchdbConnection();
                                if (switchConn == null) {
                                    log.debug("switch database still not connected ... Trying to connected");
                                } else {
                                    log.debug("switch database connected ... waiting to connected");
                                }

                            }

                            if (!coralappsdb) {
                                closeConnection(coralappsConn);
                                coralappsConn = getCoralappsdbConnection();
                                if (coralappsConn == null) {
                                    log.debug("coralapps database still not connected ... Trying to connected");
                                } else {
                                    log.debug("coralapps database connected ... waiting to connected");
                                }

                            }

                            // Wait before the next database check.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            log.error("current thread InterruptedException :" + e.getMessage());
                        } catch (Exception e) {
                            log.error("exception at while switchdb() :" + e.getMessage());

                        }
                    }; /*db status*/
                }; /*db loop*/
            } else {
                // check serversocket
                // request to make serversocket
                log.debug("socket not connected");
                try {
                    // Runs a new connect and auth on every 10 s attempt until the status check
                    // succeeds; the socket that failed it is closed first.
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    serverSocket = create_Socket_stream(sipserver, sipport, pwd);

                    if (serverSocket == null) {
                        log.debug("socket still not connected waiting to conneceted");
                    } else {
                        if (serverSocket.isConnected()) {
                            log.debug("socket now connected waiting to conneceted");
                        } else {
                            log.debug("socket still not connected waiting to conneceted");
                        }
                    }
                    // Wait before the socket is rechecked by the outer loop.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    log.error("current thread InterruptedException");
                } catch (Exception e) {
                    log.error("exception at while isSocketstreamconnected( a)" + e.getMessage());
                }

            }
        }

    }

    /**
     * Deletes the callback row outright and reports whether at least one row was removed. main
     * skips the row only on true, so an SQLException or a missing row lets it go on to dialing.
     */
    private static boolean checkmaxtryCallBack(Connection switchconn, int cbid) {

        PreparedStatement query = null;
        String qry = "";
        boolean isupdate = false;

        try {
            //delete callback data
            qry = "delete from pbx.t_callback where id=?";
            query = switchconn.prepareStatement(qry);
            query.setInt(1, cbid);
            if (query.executeUpdate() > 0) {
                isupdate = true;
            }

        } catch (SQLException e) {
            log.error("Exception in checkmaxtryCallBack error:" + e.getMessage());

        } finally {
            try {
                if (query != null) {
                    query.close();
                }

            } catch (Exception e) {
                log.error("Exception in checkmaxtryCallBack error:" + e.getMessage());
            }
        }

        return isupdate;

    }

    /**
     * Looks up a node's management address by fetching its HTTP page and keeping the second colon
     * field of the lines that mention eth1. Returns "" when the command fails; output lines are
     * joined without separators and then trimmed.
     */
    private static String getManagementIp(String virtualIp, String port) {
        String _ret = "";
        String str = "";
        String pstr = "";
        // Used only for logging; the command actually run is the script below with the values
        // passed as arguments.
        String cmd = "w3m -dump http://" + virtualIp + ":" + port + "/dialplan | grep eth1|awk -F: '{print $2}'";
        String script = "w3m -dump \"http://$1:$2/dialplan\" | grep eth1|awk -F: '{print $2}'";

        try {
            log.debug("ExecuteCommand:" + cmd);
            String[] finalcommand;
            String[] shellcommand = readfullcommmand(script);
            // With bash -c, the word after the script becomes $0 and the next two become $1 and
            // $2, so the address and port reach the script as positional parameters instead of
            // being pasted into its text.
            finalcommand = new String[]{shellcommand[0], shellcommand[1], shellcommand[2], "bash", virtualIp, port};
            log.debug("Final Command => " + finalcommand[0] + "  " + finalcommand[1] + "  " + finalcommand[2]);
            Process p = Runtime.getRuntime().exec(finalcommand);
            // The process is waited on before its output is read, so the result reflects the
            // complete command run.
            p.waitFor();
            BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));

            while ((str = outbuf.readLine()) != null) {
                pstr += str;
            }
            pstr = pstr.trim();
            _ret = pstr;
            log.debug("ManagementIP:" + _ret + " for virtualip:" + virtualIp);
        } catch (IOException e) {
            log.error("exception in fetching managementip from command:" + cmd);
        } catch (Exception e) {
            log.error("exception in fetching managementip from command:" + cmd);
        }
        return _ret;
    }

    /**
     * Wraps a script into a bash -c argument array; callers append any positional arguments after
     * the three entries.
     */
    private static String[] readfullcommmand(String commmand) {
        String[] returnValue = {"/bin/bash", "-c", commmand};
        return returnValue;
    }

    /**
     * Opens a PostgreSQL connection to database "switch" on port 5432 of the given address, using
     * the switch database user and password. An empty address or any failure yields null.
     */
    private static Connection getRluConnection(String jdbcip) {
        Connection tempConn = null;

        if (!jdbcip.isEmpty()) {
            try {
                Class.forName("org.postgresql.Driver");

                try {
                    log.debug("preparing databaseconnection from ip:" + jdbcip);
                    tempConn = DriverManager.getConnection("jdbc:postgresql://" + jdbcip + ":5432/switch", jdbcUser, jdbcPassword);
                } catch (SQLException e) {
                    log.error("Exception at module getRluConnection from databaseConnection Error:" + e.getMessage());
                }
            } catch (ClassNotFoundException e) {
                log.error("Exception at module getRluConnection at Create DBClass Error:" + e.getMessage());

            } catch (Exception e) {
                log.error("Exception at module getRluConnection at Create DBClass Error:" + e.getMessage());

            }
        }

        return tempConn;
    }

    /**
     * Reads the newest call record for a callback id from the second database and reconciles the
     * callback row. An answered call deletes the row; an attempted but unanswered call copies the
     * record's try count back. Returns "answered,tries", where answered is also forced true once
     * the try limit is reached.
     */
    private static String checkcallbackcall(Connection _switchConn, Connection _coralconn, int callid, String callee, String caller) {
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";
        String rtrStr = "";
        boolean iscbanswer = false;
        boolean iscbattend = false;
        boolean maxattemptreach = false;
        int billsec = 0;
        int retry = 0;
        String bleg_uuid = "";

        try {
            // Only the latest record counts, ordered by start time, so earlier attempts are
            // ignored.
            qry = "select billsec,bleg_uuid,nooftry from pbx.t_cdr where coral_dialid=? and coral_app='callbackcall' order by start_stamp desc limit 1";
            query = _coralconn.prepareStatement(qry);
            query.setInt(1, callid);
            rs = query.executeQuery();
            while (rs.next()) {
                iscbattend = true;
                billsec = rs.getInt("billsec");
                bleg_uuid = rs.getString("bleg_uuid") != null ? rs.getString("bleg_uuid") : "";
                retry = rs.getInt("nooftry");

                // A call counts as answered only when it has a b-leg id and at least one billed
                // second.
                if (!bleg_uuid.isEmpty() && billsec > 0) {
                    iscbanswer = true;
                }

                // if maxtry reach
                if (retry >= maxtry_callback) {
                    log.debug("coraldial_id:" + Integer.toString(callid) + " reach to maximum attempt:" + Integer.toString(retry));
                    maxattemptreach = true;
                }
            }
        } catch (SQLException e) {
            log.error("checking checkcallbackcall error:" + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.error("checking checkcallbackcall error:" + e.getMessage());
            }
        }

        if (iscbanswer) {
            //delete callback data
            try {
                qry = "delete from pbx.t_callback where id=?";
                query = _switchConn.prepareStatement(qry);
                query.setInt(1, callid);
                if (query.executeUpdate() > 0) {
                    log.debug("deleted call back callbackcall for:" + callee + " from:" + caller + " calbackid=" + callid);
                }

            } catch (SQLException e) {
                log.error("deleting checkcallbackcall error:" + e.getMessage());
            } finally {
                try {
                    if (query != null) {
                        query.close();
                    }

                } catch (Exception e) {
                    log.error("deleting checkcallbackcall error:" + e.getMessage());
                }
            }
        } else if (iscbattend) {
            //update nooftry
            try {

                // The first statement was already closed in the finally above; closing a closed
                // JDBC statement has no effect, so this only guards the reuse of the variable.
                if (query != null) {
                    query.close();
                }

                qry = "update pbx.t_callback set nooftry = ? where id=?";
                query = _switchConn.prepareStatement(qry);
                query.setInt(1, retry);
                query.setInt(2, callid);
                if (query.executeUpdate() > 0) {
                    log.debug("update call back callbackcall for:" + callee + " from:" + caller + " calbackid=" + callid + " to nooftry:" + Integer.toString(retry));
                }

            } catch (SQLException e) {
                log.error("deleting checkcallbackcall error:" + e.getMessage());
            } finally {
                try {
                    if (query != null) {
                        query.close();
                    }

                } catch (Exception e) {
                    log.error("deleting checkcallbackcall error:" + e.getMessage());
                }
            }
        }

        if (maxattemptreach) {
            iscbanswer = true;
        }

        rtrStr = Boolean.toString(iscbanswer) + "," + Integer.toString(retry);

        return rtrStr;
    }

    /**
     * Builds the originate command and sends it over the shared serverSocket. The brace block sets
     * channel variables and SIP headers that carry the callback id, try count and both users. The
     * endpoint depends on whether the caller is remote and, for local callers, whether it is on
     * this switch.
     */
    private static void initiateCall(Connection switchconn, String fromcaller, String tocallee, int cbid, String rluip, String _rlucode, int _nooftry, boolean sameServer, String dummyNumber) {
        String dialstring = "";
        String caller_parameters = "";

        if (rluip.isEmpty()) {
            // Asked for on every local call, even though only the different-server dial string
            // uses it; an empty result leaves nothing after "@".
            String switchip = getswitchIPinfo();

            //same server call
            caller_parameters = "{ringback=\\'%(2000,4000,440.0,480.0)\\',origination_caller_id_name=CallBackCall,origination_caller_id_number=" + tocallee + ",ignore_early_media=true,originate_timeout=30,hangup_after_bridge=true,absolute_codec_string='PCMU,PCMA',coral_dialid=" + cbid + ",coral_app=callbackcall,nooftry=" + _nooftry + ",callbackuser=" + fromcaller + ",sip_h_X-coral_callbackcall=true,sip_h_X-coral_callbackid=" + cbid + ",sip_h_X-coral_fromuser=" + fromcaller + ",sip_h_X-coral_touser=" + tocallee + "}";
            // Every occurrence of the callee number in the brace block is replaced, so the
            // caller-ID number and the touser header both carry the dummy number. The callee
            // number after the endpoint is untouched.
            if (!dummyNumber.isEmpty()) {
                caller_parameters = caller_parameters.replace(tocallee, dummyNumber);
            }
            
            // An empty node code would give "sofia//..." in the dial string, so it defaults to the
            // profile name "internal".
            if(_rlucode.isEmpty()){
                _rlucode = "internal";
            }
            
            if (sameServer) {
                // same  Server

                log.debug("Same Server CallBack initiate fromUser:" + fromcaller + ",touser:" + tocallee);
                // Same-server calls ring the caller's registered user directly, then connect it to
                // the callee in the callback dialplan context.
                dialstring = "originate " + caller_parameters + "user/" + fromcaller + " " + tocallee + " XML callback";

            } else {
                //different server

                dialstring = "originate " + caller_parameters + "sofia/" + _rlucode + "/" + fromcaller + "@" + switchip + (callbackport != 0 ? ":" + Integer.toString(callbackport) : "") + " " + tocallee + " XML callback";
            }

        } else {

            // The remote variant adds a header with the callee's node code. It is built before the
            // "internal" default below, so that header can be empty.
            caller_parameters = "{ringback=\\'%(2000,4000,440.0,480.0)\\',origination_caller_id_name=CallBackCall,origination_caller_id_number=" + tocallee + ",ignore_early_media=true,originate_timeout=30,hangup_after_bridge=true,absolute_codec_string='PCMU,PCMA',coral_dialid=" + cbid + ",coral_app=callbackcall,nooftry=" + _nooftry + ",callbackuser=" + fromcaller + ",sip_h_X-coral_callbackcall=true,sip_h_X-coral_callbackid=" + cbid + ",sip_h_X-coral_callbackrlu=" + _rlucode + ",sip_h_X-coral_fromuser=" + fromcaller + ",sip_h_X-coral_touser=" + tocallee + "}";
            if (!dummyNumber.isEmpty()) {
                caller_parameters = caller_parameters.replace(tocallee, dummyNumber);
            }

            log.debug("from calling rlu node:" + rluip + ",rlucode=" + _rlucode);
            if(_rlucode.isEmpty()){
                _rlucode = "internal";
            }
            
            // Remote calls are routed to the caller's node at port 9090 instead of the local
            // switch address.
            dialstring = "originate " + caller_parameters + "sofia/" + _rlucode + "/" + fromcaller + "@" + rluip + ":9090 " + tocallee + " XML callback";
        }

        if (!dialstring.isEmpty()) {
            makecall(serverSocket, dialstring);

        }

    }

    /**
     * Returns the trimmed node code of an extension, "" when the extension is unknown, the column
     * is null, or the query fails. If several rows match, the last one read wins.
     */
    private static String getRluCode(Connection conn, String num) {
        String qry;
        PreparedStatement query = null;
        ResultSet rs = null;
        String rlucode = "";

        try {
            qry = "select rlucode from pbx.extensions where extension = ?";
            query = conn.prepareStatement(qry);
            query.setString(1, num);
            rs = query.executeQuery();
            while (rs.next()) {
                rlucode = rs.getString("rlucode") != null ? rs.getString("rlucode") : "";
            }

        } catch (SQLException e) {
            log.error("Exception procedure getCallerRluCode Error:-" + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }

                if (rs != null) {
                    rs.close();
                }

            } catch (SQLException ex) {
                log.error("Exception at getCallerRluCode for [Ext:" + num + "] " + ex.getMessage());
            }
        }

        return rlucode.trim();
    }

    /**
     * Resolves a display name in three steps: a VIP entry for the office extension with a
     * non-empty name and a phone other than empty or "0", then the extension's own name, and
     * finally the number itself. The result is therefore empty only when num is empty.
     */
    private static String getCallerIDName(Connection conn, String num) {
        String name = "";
        String qry;
        PreparedStatement query = null;
        ResultSet rs = null;

        try {
            // Among several VIP entries, the highest phone value and then the highest id is taken.
            qry = "select name,phone from pbx.m_vipmaster where officeext = ? and coalesce(name,'')<> '' and coalesce(phone,'0') <> '0' and coalesce(phone,'') <> '' order by phone desc,id desc limit 1";
            query = conn.prepareStatement(qry);
            query.setString(1, num);
            rs = query.executeQuery();
            while (rs.next()) {
                name = rs.getString("name") != null ? rs.getString("name") : "";
            }

        } catch (SQLException e) {
            log.error("Exception procedure getCallerIDName Error:-" + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }

                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                log.error("Exception at getCallerIDName for [Ext:" + num + "] " + ex.getMessage());
            }
        }

        if (name.isEmpty()) {
            try {
                qry = "select name from pbx.extensions where extension = ?";
                query = conn.prepareStatement(qry);
                query.setString(1, num);
                rs = query.executeQuery();
                while (rs.next()) {
                    name = rs.getString("name") != null ? rs.getString("name") : "";
                }

            } catch (SQLException e) {
                log.error("Exception procedure getCallerIDName Error:-" + e.getMessage());
            } finally {
                try {
                    if (query != null) {
                        query.close();
                    }

                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException ex) {
                    log.error("Exception at getCallerIDName for [Ext:" + num + "] " + ex.getMessage());
                }
            }
        }

        if (name.isEmpty()) {
            name = num;
        }

        return name;
    }

    /**
     * Decides whether the caller must be dialed through another node. It returns
     * "address,calleeCode", where address is the caller node's virtual IP, or "" when the call can
     * be handled here. The second field is the callee code that was passed in, trimmed, not the
     * caller's code.
     */
    private static String checkRluInfo(Connection _conn, String fromExt, String torlucode, String _servercode) {
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";
        String _tmpvirtuelip = "";
        String _tmpipaddress = "";
        String ipaddress = "";
        String currentstatus = "";
        String failovergateway = "";
        String rtrstr = "";
        String _rlucode = "";
        boolean rlustatus = false;

        try {
            //select fromuserinfo
            qry = "select a.rlucode,c.rlustatus,c.currentstatus,c.ctrlwithcurrentserver,b.failovergateway,extension_type,c.virtualip vertualip,c.ipaddress from pbx.extensions a left join pbx.m_rlufailovergateway b on upper(coalesce(a.rlucode,'x')) = upper(coalesce(b.rlucode,'y')) and coalesce(b.rlucode,'') <> '' and servercode=? left join pbx.m_control_rluserver c on upper(coalesce(a.rlucode,'x')) = upper(coalesce(c.rlucode,'y')) and coalesce(c.rlucode,'') <> '' where extension=? limit 1";
            query = _conn.prepareStatement(qry);
            query.setString(1, _servercode);
            query.setString(2, fromExt);
            rs = query.executeQuery();

            while (rs.next()) {
                _tmpvirtuelip = rs.getString("vertualip") != null ? rs.getString("vertualip") : "";
                _tmpipaddress = rs.getString("ipaddress") != null ? rs.getString("ipaddress") : "";
                currentstatus = rs.getString("currentstatus") != null ? rs.getString("currentstatus") : "";
                rlustatus = rs.getBoolean("rlustatus");
                _rlucode = rs.getString("rlucode") != null ? rs.getString("rlucode") : "";

                // For example, a caller on node R2 with virtual IP V and callee code R1 gives
                // "V,R1" when V is not attached here. A callee code "r2" matches
                // case-insensitively and gives ",r2".
                if (torlucode.equalsIgnoreCase(_rlucode) || torlucode.isEmpty() || _rlucode.isEmpty() || _tmpvirtuelip.isEmpty() || isIpOnServer(_tmpvirtuelip, _tmpipaddress)) {
                    _rlucode = "";
                } else {
                    // The non-empty virtual IP is already required by the test above, so this
                    // branch always takes the virtual address.
                    ipaddress = _tmpvirtuelip.isEmpty() ? _tmpipaddress : _tmpvirtuelip;
                }

                // The failover gateway is read only for a node in "fault" state, or in "backup"
                // state with its status flag false.
                if ((currentstatus.equalsIgnoreCase("backup") && !rlustatus) || (currentstatus.equalsIgnoreCase("fault"))) {
                    failovergateway = rs.getString("failovergateway") != null ? rs.getString("failovergateway") : "";
                }
            }

        } catch (SQLException e) {
            log.error("Exception in getting checkRluInfo for number:" + fromExt + " " + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }

                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.error("Exception in getting checkRluInfo for number:" + fromExt + " " + e.getMessage());
            }
        }

        rtrstr = ipaddress + "," + torlucode.trim();
        return rtrstr;
    }

    /**
     * Accepts null and only logs close errors, so callers can run it on connections that never
     * opened.
     */
    private static void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            log.error("Error in closing connection  :" + e.getMessage());
        }
    }

    /**
     * Lists this host's global IPv4 addresses as "interface:address" lines, with the prefix length
     * cut off, and joins them with commas. Returns "" when the command fails or prints nothing,
     * and then isIpOnServer never finds a match.
     */
    private static String getAttachedIpInfo() {

        String[] ipcommand = {"/bin/sh", "-c", "ip -o -4 addr list  | grep global |awk '{print $2\":\" $4}' | cut -d/ -f1"};
        String line = "";
        String output = "";

        try {
            Process p = Runtime.getRuntime().exec(ipcommand);
            p.waitFor();
            BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));

            while ((line = buf.readLine()) != null) {
                if (output.isEmpty()) {
                    output = line;
                } else {
                    output += "," + line;
                }
            }

        } catch (Exception e) {
            log.error("Exception to fetch getAttachedIpInfo():" + e.getMessage());
        }

        return output;
    }

    /**
     * Tells checkRluInfo whether a node address belongs to this host, in which case the caller is
     * treated as local. Both empty inputs and an empty attachedIP give false.
     */
    private static boolean isIpOnServer(String virtualip, String ipaddress) {
        boolean isFound = false;
        log.debug("isIpOnServer get virtualip:" + virtualip + ",ipaddress:" + ipaddress + ",CurrentServer AttachedIP:" + attachedIP);
        try {
            // Both addresses must equal a whole address of the comma-joined "iface:ip" list from
            // getAttachedIpInfo. The physical address is tried only when the virtual one did not
            // match.
            if (!virtualip.isEmpty() && !attachedIP.isEmpty()) {
                if (("," + attachedIP + ",").contains(":" + virtualip + ",")) {
                    isFound = true;
                    log.debug("Found attachIP for nodeip:" + virtualip + ", with attachIP:" + attachedIP);
                }
            }
            log.debug("isIpOnServer get virtualip:" + virtualip + ",attachedIP:" + attachedIP + " not matched........");

            if (!ipaddress.isEmpty() && !isFound) {
                if (!attachedIP.isEmpty()) {
                    if (("," + attachedIP + ",").contains(":" + ipaddress + ",")) {
                        isFound = true;
                        log.debug("Found attachIP for ipaddress:" + ipaddress + ", with attachIP:" + attachedIP);
                    }
                }
            }

        } catch (Exception e) {
            log.error("Error in isIpOnServer Error:" + e);
        }

        return isFound;
    }

    /**
     * Treats an extension as busy when any basic_calls row names it as the caller number, bridged
     * destination or destination. An SQLException returns false, the same as idle.
     */
    private static boolean isactive(Connection conn, String ext) {
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";
        boolean isfound = false;
        try {
            qry = "select count(*) cnt from basic_calls where (cid_num=? or b_dest=? or dest=?)";
            query = conn.prepareStatement(qry);
            query.setString(1, ext);
            query.setString(2, ext);
            query.setString(3, ext);
            rs = query.executeQuery();

            while (rs.next()) {
                isfound = rs.getInt("cnt") > 0 ? true : false;
            }
        } catch (SQLException e) {
            log.error("checking isactive user for Extension:" + ext + " error:" + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }

            } catch (Exception e) {
                log.error("checking isactive user for Extension:" + ext + " error:" + e.getMessage());
            }
        }

        return isfound;
    }

    /**
     * Loads the try limit and day window from pbx.m_systemconfigs, taking the last row read when
     * several exist. It returns true only if at least one row was read.
     */
    private static boolean systemConfig(Connection conn) {
        boolean issuccess = false;
        String qry = "";
        PreparedStatement query = null;
        ResultSet rs = null;

        try {
            qry = "select maxtry_callback,noofoldday_callback from pbx.m_systemconfigs";
            query = conn.prepareStatement(qry);
            rs = query.executeQuery();

            while (rs.next()) {
                maxtry_callback = rs.getInt("maxtry_callback");
                noofoldday_callback = rs.getInt("noofoldday_callback");
                issuccess = true;
            }

        } catch (Exception e) {
            log.error("Exception at systemConfig Error: " + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }

                if (rs != null) {
                    rs.close();
                }

            } catch (Exception ex) {
                log.error("Exception at systemConfig Error: " + ex.getMessage());
            }
        }

        // These floors apply even when the query failed. A limit of 1 means a row is deleted on
        // the poll after its first attempt, and a window of 1 means only rows created today
        // qualify.
        if (maxtry_callback == 0) {
            maxtry_callback = 1;
        }

        if (noofoldday_callback == 0) {
            noofoldday_callback = 1;
        }

        return issuccess;
    }

    /**
     * Writes the new try count to the callback row. Failures are only logged, so dialing in main
     * still proceeds.
     */
    private static void updatetryattempt(Connection _switchConn, int callid, int retry, String caller, String callee) {
        PreparedStatement query = null;
        String qry = "";

        try {
            qry = "update pbx.t_callback set nooftry = ? where id=?";
            query = _switchConn.prepareStatement(qry);
            query.setInt(1, retry);
            query.setInt(2, callid);
            if (query.executeUpdate() > 0) {
                log.debug("update call back callbackcall for:" + callee + " from:" + caller + " calbackid=" + callid + " to nooftry:" + Integer.toString(retry));
            }

        } catch (Exception e) {
            log.error("Exception at updatetryattempt Error: " + e.getMessage());
        } finally {
            try {
                if (query != null) {
                    query.close();
                }

            } catch (Exception ex) {
                log.error("Exception at updatetryattempt Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Asks the local switch for its IPv4 address through its command-line client. Output lines are
     * joined without separators and not trimmed; an I/O or interrupt failure returns "".
     */
    private static String getswitchIPinfo() {
        String str = "";
        String pstr = "";
        String rtrval = "";
        String cmd = "global_getvar local_ip_v4";

        try {
            String[] clicommand = {"fs_cli", "-x", cmd};
            Process p = Runtime.getRuntime().exec(clicommand);
            p.waitFor();
            BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));

            while ((str = outbuf.readLine()) != null) {
                pstr += str;
            }

            rtrval = pstr;

        } catch (IOException e) {
            log.error("IOException at getswitchIPinfo() :" + e.getMessage());
        } catch (InterruptedException e) {
            log.error("InterruptedException at getswitchIpinfo() :" + e.getMessage());
        }

        return rtrval;
    }

}
