// Stand-in for the switch's event socket (the switch is not available here). It speaks the part of
// the protocol that callbackservice and conferenceDialing use: a greeting, password auth, "api status"
// and "api bgapi originate ...". Every originate it accepts is printed and appended to a record file,
// so that a run can see what was dialed; it dials nothing.
//
// Start: java stubs/EventSocketStub.java <port> <password> <record file>

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves each connection on its own thread and sends the greeting first; a wrong password, or any
 * command other than auth before authenticating, ends the connection. The start time and the
 * originate counter are shared by every connection and feed "status", and record is synchronized
 * so that parallel originates do not interleave in the record file.
 */
public class EventSocketStub {

    private static final long startedAt = System.currentTimeMillis();
    private static final AtomicInteger accepted = new AtomicInteger();
    private static String password;
    private static String recordFile;

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/EventSocketStub.java <port> <password> <record file>");
            System.exit(2);
        }
        password = args[1];
        recordFile = args[2];
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("event socket stand-in listening on port " + args[0]);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            send(out, "Content-Type: auth/request\n\n");
            boolean authenticated = false;
            String command;
            while ((command = readCommand(in)) != null) {
                if (command.startsWith("auth ")) {
                    if (command.substring(5).trim().equals(password)) {
                        authenticated = true;
                        send(out, "Content-Type: command/reply\nReply-Text: +OK accepted\n\n");
                    } else {
                        send(out, "Content-Type: command/reply\nReply-Text: -ERR invalid\n\n");
                        return;
                    }
                } else if (!authenticated) {
                    send(out, "Content-Type: command/reply\nReply-Text: -ERR invalid\n\n");
                    return;
                } else if (command.startsWith("api ")) {
                    String body = api(command.substring(4).trim());
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    send(out, "Content-Type: api/response\nContent-Length: " + bytes.length + "\n\n" + body);
                } else {
                    send(out, "Content-Type: command/reply\nReply-Text: -ERR command not found\n\n");
                }
            }
        } catch (IOException e) {
            System.err.println("connection ended: " + e.getMessage());
        }
    }

    /** A command is its lines up to a blank line, joined; null at the end of the stream. */
    private static String readCommand(BufferedReader in) throws IOException {
        StringBuilder command = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) {
                if (command.length() > 0) {
                    return command.toString();
                }
            } else {
                command.append(command.length() > 0 ? " " : "").append(line);
            }
        }
        return null;
    }

    private static String api(String command) throws IOException {
        if (command.equals("status")) {
            long seconds = (System.currentTimeMillis() - startedAt) / 1000;
            // Unlike the real switch's status text, this reports only whole seconds of uptime and
            // the count of recorded originates.
            return "UP " + seconds + " seconds\n" + accepted.get() + " originates accepted\n";
        }
        String originate = command.startsWith("bgapi ") ? command.substring(6).trim() : "";
        if (originate.startsWith("originate ")) {
            // originate <{variables}endpoint> <destination> [dialplan] [context]
            if (originate.substring(10).trim().split("\\s+").length < 2) {
                return "-ERR INVALID_ARGS\n";
            }
            record(originate);
            accepted.incrementAndGet();
            // The Job-UUID is random, and no background-job result ever follows it.
            return "+OK Job-UUID: " + UUID.randomUUID() + "\n";
        }
        return "-ERR " + command + " Command not found!\n";
    }

    private static synchronized void record(String originate) throws IOException {
        System.out.println(originate);
        try (PrintWriter file = new PrintWriter(new FileWriter(recordFile, true))) {
            file.println(originate);
        }
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
