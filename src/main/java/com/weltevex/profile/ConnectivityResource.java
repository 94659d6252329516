/*
 * Answers an admin's POST of server targets with one Result per target, in input order. check
 * confirms the caller holds ADMINISTER, caps the batch at MAX_TARGETS and hands each target to
 * probe on a fixed pool of up to THREADS threads. probe validates the host and port, resolves the
 * name and connects with a timeout. For SSH, VNC and RDP it then reads or exchanges just enough
 * bytes to recognise the service, and other protocols stop at the open port. readLine and
 * readFully are the bounded readers behind those checks, and probe reports each failure as a
 * plain-language detail.
 */
package com.weltevex.profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.permission.SystemPermission;

/**
 * REST resource backing the admin-only "Test servers" tool: resolves each
 * host, opens its port and, where possible, checks the protocol's handshake.
 * Admins only.
 */
public class ConnectivityResource {

    /** A server to test. */
    public static class Target {
        public String host;
        public String port;      // blank = the protocol's well-known default port
        public String protocol;  // ssh, rdp, vnc, telnet, kubernetes
    }

    /** The outcome of testing one server. */
    public static class Result {
        /**
         * Copied from the request by base; probe later replaces port with the number actually
         * tried and protocol with its trimmed lower-case form.
         */
        public String host;
        public String port;
        public String protocol;
        /**
         * Stays false unless a protocol check passes or the default branch accepts an open port.
         */
        public boolean ok;
        public String detail;
        /**
         * Time from the start of probe to its return, measured with System.nanoTime; results
         * rejected during input validation return before it is set and keep 0.
         */
        public long ms;
    }

    /** Most servers a single request may test. */
    public static final int MAX_TARGETS = 200;

    /** How long to wait for the TCP connection, and for each follow-up read. */
    public static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Applied with setSoTimeout after connecting, so it bounds each individual read rather than
     * the whole exchange.
     */
    public static final int READ_TIMEOUT_MS = 3000;

    /** Up to this many servers are probed at once. */
    public static final int THREADS = 16;

    /**
     * Letters, digits, dot, underscore, hyphen, colon and percent, 1 to 253 characters; the colon
     * and percent let IPv6 literals, with a zone suffix, through once probe has stripped any
     * brackets.
     */
    private static final Pattern HOST = Pattern.compile("^[A-Za-z0-9._\\-:%]{1,253}$");

    /**
     * Consulted only when the port is blank; a protocol missing from this map, such as "ftp", then
     * fails with "No port given."
     */
    private static final Map<String, Integer> DEFAULT_PORTS = new HashMap<String, Integer>();

    static {
        DEFAULT_PORTS.put("ssh", 22);
        DEFAULT_PORTS.put("rdp", 3389);
        DEFAULT_PORTS.put("vnc", 5900);
        DEFAULT_PORTS.put("telnet", 23);
        DEFAULT_PORTS.put("kubernetes", 8080);
    }

    /** Standard minimal RDP X.224 connection request. */
    private static final byte[] RDP_REQUEST = {
        0x03, 0x00, 0x00, 0x13, 0x0E, (byte) 0xE0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
        0x00, 0x08, 0x00, 0x03, 0x00, 0x00, 0x00
    };

    private final UserContext userContext;

    public ConnectivityResource(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * A null self fails the check too, so a context without a user is refused with the security
     * error.
     */
    private void requireAdmin() throws GuacamoleException {
        User self = userContext.self();
        if (self == null || !self.getEffectivePermissions().getSystemPermissions()
                .hasPermission(SystemPermission.Type.ADMINISTER))
            throw new GuacamoleSecurityException("Only admins can test server connections.");
    }

    /**
     * Probes every server given, concurrently, and returns one Result per target
     * in the same order.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<Result> check(List<Target> targets) throws GuacamoleException {
        // Runs before input validation, so a non-admin gets the security error even for an empty
        // or oversized list.
        requireAdmin();

        if (targets == null || targets.isEmpty())
            return new ArrayList<Result>();
        if (targets.size() > MAX_TARGETS)
            throw new GuacamoleClientException(
                    "At most " + MAX_TARGETS + " servers can be tested at once.");

        // One thread per target up to THREADS: 5 targets get 5 threads, while 200 targets share 16
        // and the rest queue.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(THREADS, targets.size()));
        try {
            List<Future<Result>> futures = new ArrayList<Future<Result>>();
            // Futures are stored in target order, so index i of futures and of targets refer to
            // the same server below.
            for (final Target target : targets)
                futures.add(pool.submit(new Callable<Result>() {
                    @Override
                    public Result call() {
                        return probe(target);
                    }
                }));

            List<Result> results = new ArrayList<Result>();
            for (int i = 0; i < futures.size(); i++) {
                // A timeout, an exception thrown inside probe or an interruption all land in the
                // catch, so one bad target doesn't stop the rest being reported.
                try {
                    // Upper bound on the wait for a single probe's result.
                    results.add(futures.get(i).get(11000L, TimeUnit.MILLISECONDS));
                }
                catch (Exception e) {
                    // Falls back to the raw request values with ok false, keeping the list the
                    // same length as targets.
                    Result result = base(targets.get(i));
                    result.detail = "The test didn't finish.";
                    results.add(result);
                }
            }
            return results;
        }
        finally {
            // Interrupts any probe still running and stops the pool taking more work, on both the
            // normal and the error path.
            pool.shutdownNow();
        }
    }

    /**
     * A null entry in the list yields an empty Result whose fields stay null.
     */
    private static Result base(Target target) {
        Result result = new Result();
        if (target != null) {
            result.host = target.host;
            result.port = target.port;
            result.protocol = target.protocol;
        }
        return result;
    }

    /**
     * Display name for the port-only message; any other protocol, including an unknown one, is
     * shown as given.
     */
    private static String label(String protocol) {
        if ("telnet".equals(protocol))     return "Telnet";
        if ("kubernetes".equals(protocol)) return "Kubernetes";
        return protocol;
    }

    /**
     * One server: resolve the host, open the port, and — when we can do it
     * without credentials — talk just enough of the protocol to tell a real
     * service from a port that happens to be open.
     */
    static Result probe(Target target) {
        Result result = base(target);

        long start = System.nanoTime();

        // Normalising here means "SSH " and "ssh" choose the same switch branch and default port.
        String protocol = target == null || target.protocol == null ? ""
                : target.protocol.trim().toLowerCase(Locale.ROOT);
        String host = target == null || target.host == null ? "" : target.host.trim();

        // Accept an IPv6 literal with or without its brackets.
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);

        result.protocol = protocol;

        // A null target also ends here, because its host becomes "", so target is non-null from
        // this point on.
        if (host.isEmpty() || !HOST.matcher(host).matches()) {
            result.detail = "The host isn't valid.";
            return result;
        }

        String rawPort = target.port == null ? "" : target.port.trim();
        int port;

        // Example: a blank port with protocol "vnc" uses 5900, while "70000" and "abc" (parsed to
        // -1) both fail the range check.
        if (rawPort.isEmpty()) {
            Integer fallback = DEFAULT_PORTS.get(protocol);
            if (fallback == null) {
                result.detail = "No port given.";
                return result;
            }
            port = fallback;
        }
        else {
            try { port = Integer.parseInt(rawPort); }
            catch (NumberFormatException e) { port = -1; }
            if (port < 1 || port > 65535) {
                result.detail = "The port isn't valid.";
                return result;
            }
        }

        // Stored normalised, so "0022" is reported back as "22".
        result.port = Integer.toString(port);

        // ---- resolve ----------------------------------------------------
        InetAddress address;
        try {
            // A literal address is parsed without a lookup; a name goes through the system
            // resolver, and a failed lookup still reports the time spent.
            address = InetAddress.getByName(host);
        }
        catch (UnknownHostException e) {
            result.detail = "Host name not found.";
            result.ms = elapsed(start);
            return result;
        }

        // ---- connect + handshake ----------------------------------------
        boolean opened = false;

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            // Records that the TCP connection succeeded, letting the timeout handler tell a silent
            // service from an unreachable host.
            opened = true;
            socket.setSoTimeout(READ_TIMEOUT_MS);

            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            switch (protocol) {

                case "ssh": {
                    // An SSH server speaks first with its identification line, so nothing is
                    // written; up to 255 printable characters are kept.
                    String banner = readLine(in, 255);
                    if (banner != null && banner.startsWith("SSH-")) {
                        result.ok = true;
                        result.detail = "SSH answered: " + banner;
                    }
                    else
                        result.detail = "Port " + port + " is open,"
                                + " but it didn't answer like an SSH server.";
                    break;
                }

                case "vnc": {
                    // A VNC server also sends its version first; 12 characters cover a line such
                    // as "RFB 003.008".
                    String banner = readLine(in, 12);
                    if (banner != null && banner.startsWith("RFB ")) {
                        result.ok = true;
                        result.detail = "VNC answered: " + banner;
                    }
                    else
                        result.detail = "Port " + port + " is open,"
                                + " but it didn't answer like a VNC server.";
                    break;
                }

                case "rdp": {
                    // RDP servers wait for the client, so the fixed request is sent first and then
                    // up to 11 reply bytes are read back.
                    out.write(RDP_REQUEST);
                    out.flush();

                    byte[] reply = new byte[11];
                    // A short reply followed by a closed stream still counts if at least 6 bytes
                    // arrived; a silent server instead hits the read timeout.
                    int read = readFully(in, reply);

                    // Byte 0 is the TPKT version (0x03); byte 5 is the X.224
                    // PDU type, whose high nibble is 0xD for a connection confirm.
                    if (read >= 6 && reply[0] == 0x03 && (reply[5] & 0xF0) == 0xD0) {
                        result.ok = true;
                        result.detail = "RDP answered.";
                    }
                    else
                        result.detail = "Port " + port + " is open,"
                                + " but it didn't answer like an RDP server.";
                    break;
                }

                default:
                    // Other protocols are only checked for an open port.
                    result.ok = true;
                    result.detail = "Port " + port + " is open."
                            + " " + label(protocol) + " isn't checked beyond the port.";
            }

        }
        catch (SocketTimeoutException e) {
            // A connect timeout gives "No answer within 3 seconds", while a read timeout after
            // connecting names the protocol that didn't answer.
            result.detail = opened
                    ? "Port " + port + " is open, but there was no "
                            + protocol.toUpperCase(Locale.ROOT) + " answer within "
                            + (CONNECT_TIMEOUT_MS / 1000) + " seconds."
                    : "No answer within " + (CONNECT_TIMEOUT_MS / 1000) + " seconds.";
        }
        catch (ConnectException e) {
            // The kind of failure is read from the lower-cased message text; a null message counts
            // as empty and reaches the generic branch.
            String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("refused"))
                result.detail = "Connection refused:"
                        + " nothing is listening on port " + port + ".";
            else if (message.contains("timed out"))
                result.detail = "No answer within " + (CONNECT_TIMEOUT_MS / 1000) + " seconds.";
            else
                result.detail = "Couldn't connect: " + e.getMessage();
        }
        catch (NoRouteToHostException e) {
            result.detail = "No route to this host.";
        }
        catch (IOException e) {
            // SocketTimeoutException, ConnectException and NoRouteToHostException are all
            // IOExceptions, so they must be caught above this clause or it would absorb them.
            result.detail = "Couldn't connect: " + e.getMessage();
        }

        // Fallback so a failed Result carries some message.
        if (!result.ok && result.detail == null)
            result.detail = "Couldn't connect.";

        result.ms = elapsed(start);
        return result;
    }

    private static long elapsed(long since) {
        // Uses nanoTime differences, which are unaffected by changes to the system clock;
        // 2,500,000,000 ns becomes 2500 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - since);
    }

    /** Reads one printable line, at most max characters. */
    private static String readLine(InputStream in, int max) throws IOException {
        StringBuilder line = new StringBuilder();
        // Stops at max kept characters, a newline or end of stream; bytes outside printable ASCII,
        // such as a carriage return, are dropped and don't count toward max, so "SSH-2.0-x\r\n"
        // gives "SSH-2.0-x".
        while (line.length() < max) {
            int b = in.read();
            if (b == -1 || b == '\n')
                break;
            if (b >= 0x20 && b < 0x7F)
                line.append((char) b);
        }
        String result = line.toString().trim();
        // An empty or whitespace-only line returns null, which both callers treat as no valid
        // banner.
        return result.isEmpty() ? null : result;
    }

    /** Reads up to buffer.length bytes; returns how many arrived in time. */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        // Loops because read may return fewer bytes than asked; a read timeout throws
        // SocketTimeoutException instead of returning a short count.
        while (total < buffer.length) {
            int read = in.read(buffer, total, buffer.length - total);
            if (read == -1)
                break;
            total += read;
        }
        return total;
    }
}
