/*
 * Serves an admin-only activity log over JAX-RS. Every endpoint first checks that the caller's own
 * user is an admin, then opens one database connection for the request. Query parameters are
 * parsed once into a Filter. merged() turns that Filter into a single UNION ALL statement over the
 * module's own event table and the Guacamole connection history, and it appends each bound value
 * to an argument list in the same order as its placeholder. The events and export endpoints wrap
 * that statement for counting, paging and newest-first sorting, with bind() filling the
 * placeholders and row() mapping columns to an Event by position. The settings endpoints read and
 * upsert two retention values, purge applies them, and exports, purges and actual settings changes
 * each record an audit event of their own.
 */
package com.weltevex.profile;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;

/**
 * Activity log API. Admin only.
 *
 * Besides its own events (bg_audit_event), the log shows the Guacamole
 * session history (guacamole_connection_history) as session.start /
 * session.end pseudo-events, merged into one newest-first view.
 *
 * GET  events    paged, filterable, newest-first (merged view)
 * GET  export    CSV (Content-Disposition download, same filters)
 * GET  settings  retention + stats
 * PUT  settings  { retentionDays, sessionRetentionDays } (0 = keep forever)
 * POST purge     apply retention now → { activityDeleted, sessionsDeleted }
 */
public class AuditResource {

    /**
     * Allowed category names; Filter.of rejects any other value. "session" also decides in
     * merged() whether connection history rows are read at all.
     */
    public static final List<String> CATEGORIES = Arrays.asList(
            "auth", "mfa", "session", "user", "group", "server", "permission", "sync", "audit");

    /**
     * events() clamps the requested limit into 1..MAX_PAGE, so limit=0 gives 1 and limit=10000
     * gives 500.
     */
    private static final int MAX_PAGE = 500;
    /**
     * Bound as the export's LIMIT value, so only the newest 50000 matching rows are written.
     */
    private static final int MAX_EXPORT = 50000;

    /**
     * Used for the admin check and, when it is a ProfileUserContext, for the client address
     * recorded with audit events.
     */
    private final UserContext userContext;

    public AuditResource(UserContext uc) {
        this.userContext = uc;
    }

    /**
     * Throws a security exception unless the context's own user exists and passes the admin check.
     * Returns that user's identifier, which callers that write audit events use as the actor.
     */
    private String requireAdmin() throws GuacamoleException {
        User self = userContext.self();
        if (self == null || !LiveServerAccess.isAdmin(self))
            throw new GuacamoleSecurityException("Only admins can see the activity log.");
        return self.getIdentifier();
    }

    /**
     * Client address for audit records, or null for any other kind of context.
     */
    private String remote() {
        return userContext instanceof ProfileUserContext
                ? ((ProfileUserContext) userContext).remoteAddress() : null;
    }

    // ── Responses ───────────────────────────────────────────────────────

    /** Merged view row. */
    public static class Event {
        /**
         * The prefix keeps ids distinct across the union branches, since a session's start and end
         * rows share one history_id. The secondary ORDER BY on id compares these strings as text.
         */
        public String id;            // "e<id>" own events, "s<id>" session start, "x<id>" session end
        /**
         * Zero when the row's time column was null, as row() sets it.
         */
        public long time;            // epoch ms
        public String category;
        public String action;
        public String outcome;
        public String actor;
        public String remoteAddr;
        public String targetType;
        public String targetName;
        public String detail;
        public String source;
    }

    /**
     * total counts every row matching the filter, while events holds at most limit rows starting
     * at offset.
     */
    public static class Page {
        public long total;
        public int offset;
        public int limit;
        public List<Event> events = new ArrayList<>();
    }

    /**
     * Serves both as the PUT body, where only the two retention fields are read, and as the GET
     * reply, where the stats fields are filled in.
     */
    public static class Settings {
        public Integer retentionDays;
        public Integer sessionRetentionDays;
        public Long oldestEvent;
        public Long eventCount;
        public Long sessionCount;
    }

    /**
     * Deletion counts copied from positions 0 and 1 of the array that AuditLog.purge returns.
     */
    public static class PurgeResult {
        public int activityDeleted;
        public int sessionsDeleted;
    }

    // ── Filter building ─────────────────────────────────────────────────

    /** Parsed filters, re-usable for the page query and the export. */
    static final class Filter {
        /**
         * Inclusive lower bound; null means unbounded, and the same holds for to.
         */
        Timestamp from;
        Timestamp to;
        /**
         * Empty means every category is included.
         */
        Set<String> categories = new HashSet<>();
        String actor;
        String outcome;
        /**
         * Free-text search of at most 200 characters, matched as a substring by common().
         */
        String q;

        /**
         * Validates and normalises the raw query parameters, so a bad value throws a client
         * exception before any database connection is opened.
         */
        static Filter of(String from, String to, String category, String actor,
                         String outcome, String q) throws GuacamoleClientException {
            Filter f = new Filter();
            f.from = parseTime(from, false);
            // The upper bound uses end-of-day, so a date-only value for to covers that whole day.
            f.to = parseTime(to, true);
            if (category != null) {
                // Parses a comma-separated list: " auth, MFA ,,user" gives {auth, mfa, user}.
                // Blank items are skipped and unknown ones are rejected.
                for (String c : category.split(",")) {
                    c = c.trim().toLowerCase(Locale.ROOT);
                    if (c.isEmpty()) continue;
                    if (!CATEGORIES.contains(c))
                        throw new GuacamoleClientException("Unknown category: " + c);
                    f.categories.add(c);
                }
            }
            f.actor = blankToNull(actor);
            f.outcome = blankToNull(outcome);
            // Outcome is compared case-sensitively after trimming, so "Success" is rejected.
            if (f.outcome != null && !Arrays.asList("success", "failure", "info").contains(f.outcome))
                throw new GuacamoleClientException("Outcome is success, failure or info.");
            f.q = blankToNull(q);
            // Search terms that are too long are cut to 200 characters rather than rejected.
            if (f.q != null && f.q.length() > 200) f.q = f.q.substring(0, 200);
            return f;
        }
    }

    /**
     * Trims input and turns null, empty and whitespace-only strings into null, so every optional
     * filter treats them alike.
     */
    static String blankToNull(String s) {
        return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }

    /** Epoch ms, yyyy-MM-dd (start/end of that day) or "yyyy-MM-dd[T ]HH:mm[:ss]". */
    static Timestamp parseTime(String s, boolean endOfDay) throws GuacamoleClientException {
        String v = blankToNull(s);
        if (v == null) return null;
        try {
            // Ten to fourteen plain digits are read as epoch milliseconds. Anything containing a
            // dash or colon falls through to the date forms.
            if (v.matches("[0-9]{10,14}"))
                return new Timestamp(Long.parseLong(v));
            if (v.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                // Timestamp.valueOf reads the date in the JVM's default time zone.
                Timestamp t = Timestamp.valueOf(v + " 00:00:00");
                // For an upper bound, adds one day minus one millisecond, which lands on
                // 23:59:59.999 of the same day because common() compares with <=.
                return endOfDay ? new Timestamp(t.getTime() + 24 * 3600 * 1000L - 1) : t;
            }
            // Swaps an ISO "T" separator for the space that Timestamp.valueOf needs. Seconds are
            // added when only minutes are given; end-of-day is not applied to these forms.
            String w = v.replace('T', ' ');
            if (w.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}"))
                w += ":00";
            // Any other shape goes to Timestamp.valueOf, and its IllegalArgumentException on
            // malformed input becomes a client error that names the value.
            return Timestamp.valueOf(w);
        } catch (IllegalArgumentException e) {
            throw new GuacamoleClientException("Couldn't read the date '" + v + "'.");
        }
    }

    /** SQL for the merged UNION ALL view (which the export re-uses, ordered). */
    static String merged(Filter f, List<Object> args) {
        // Session history is only read when "session" is requested (or no category
        // is); own events are skipped when "session" is the only category.
        boolean allCats = f.categories.isEmpty();
        boolean wantSessions = allCats || f.categories.contains("session");
        // Own events are read unless "session" is the only category. With {session, auth}, both
        // sources are read, and own rows are still limited to those two categories.
        boolean wantEvents = allCats || !(f.categories.size() == 1 && f.categories.contains("session"));

        List<String> parts = new ArrayList<>();

        if (wantEvents) {
            // Own events.
            StringBuilder own = new StringBuilder(
                    "SELECT CONCAT('e', event_id) AS id, event_time AS t, category, action, outcome,"
                  + " actor, remote_addr, target_type, target_name, detail, source"
                  + " FROM bg_audit_event WHERE 1=1");
            // Each category gets one placeholder, and its value goes into args at the same moment,
            // which keeps placeholders and args in step.
            if (!allCats) {
                own.append(" AND category IN (");
                int i = 0;
                for (String c : f.categories) {
                    own.append(i++ == 0 ? "?" : ",?");
                    args.add(c);
                }
                own.append(")");
            }
            // Own events filter on their outcome column. The session branches pass no outcome
            // column because their outcome is a constant, chosen by the branch checks below.
            common(own, f, args, "event_time", "actor", "outcome",
                    new String[]{"actor", "target_name", "detail", "remote_addr", "action"});
            parts.add(own.toString());
        }

        // Session start/end pseudo-events, shared sessions included.
        if (wantSessions) {
            // Session starts are always "success", so this branch only appears when no outcome or
            // "success" is requested. An outcome of "failure" drops both session branches.
            if (f.outcome == null || f.outcome.equals("success")) {
                StringBuilder starts = new StringBuilder(
                        "SELECT CONCAT('s', history_id) AS id, start_date AS t, 'session' AS category,"
                      + " 'session.start' AS action, 'success' AS outcome, username AS actor,"
                      + " remote_host AS remote_addr, 'server' AS target_type,"
                      + " connection_name AS target_name,"
                      + " CASE WHEN sharing_profile_name IS NOT NULL"
                      + " THEN CONCAT('Joined a shared session (', sharing_profile_name, ')')"
                      + " WHEN end_date IS NULL THEN 'Session started (still open)'"
                      + " ELSE 'Session started' END AS detail,"
                      + " 'web' AS source FROM guacamole_connection_history WHERE 1=1");
                // args keeps growing across branches in the same order the parts are joined, so
                // one list binds the whole union.
                common(starts, f, args, "start_date", "username", null,
                        new String[]{"username", "connection_name", "remote_host"});
                parts.add(starts.toString());
            }
            // Only closed sessions produce an end row, so an open session contributes just its
            // start row.
            if (f.outcome == null || f.outcome.equals("info")) {
                // The detail shows seconds below 60 s, whole minutes below an hour, and otherwise
                // hours plus leftover minutes: 3725 s gives "1 h 2 min".
                StringBuilder ends = new StringBuilder(
                        "SELECT CONCAT('x', history_id) AS id, end_date AS t, 'session' AS category,"
                      + " 'session.end' AS action, 'info' AS outcome, username AS actor,"
                      + " remote_host AS remote_addr, 'server' AS target_type,"
                      + " connection_name AS target_name,"
                      + " CONCAT('Session ended after ',"
                      + " CASE WHEN TIMESTAMPDIFF(SECOND, start_date, end_date) < 60"
                      + " THEN CONCAT(TIMESTAMPDIFF(SECOND, start_date, end_date), ' s')"
                      + " WHEN TIMESTAMPDIFF(SECOND, start_date, end_date) < 3600"
                      + " THEN CONCAT(TIMESTAMPDIFF(MINUTE, start_date, end_date), ' min')"
                      + " ELSE CONCAT(TIMESTAMPDIFF(HOUR, start_date, end_date), ' h ',"
                      + " MOD(TIMESTAMPDIFF(MINUTE, start_date, end_date), 60), ' min') END) AS detail,"
                      + " 'web' AS source FROM guacamole_connection_history WHERE end_date IS NOT NULL");
                common(ends, f, args, "end_date", "username", null,
                        new String[]{"username", "connection_name", "remote_host"});
                parts.add(ends.toString());
            }
        }

        // Reached when "session" is the only category and the outcome is "failure". It returns an
        // always-empty query with the same eleven columns, so callers can still wrap, count and
        // order it.
        if (parts.isEmpty())
            return "SELECT CONCAT('e', event_id) AS id, event_time AS t, category, action, outcome,"
                 + " actor, remote_addr, target_type, target_name, detail, source"
                 + " FROM bg_audit_event WHERE 1=1 AND 1=0"; // no branch matches the filter

        // UNION ALL keeps every row and takes its column names from the first part, which is why
        // every branch aliases its columns to id, t, category and the rest.
        return String.join(" UNION ALL ", parts);
    }

    /**
     * Appends the WHERE conditions shared by all branches, using the column names of the branch in
     * question. Values are added to args in exactly the order their "?" is written here.
     */
    private static void common(StringBuilder sql, Filter f, List<Object> args,
                               String timeCol, String actorCol, String outcomeCol,
                               String[] searchCols) {
        if (f.from != null) {
            sql.append(" AND ").append(timeCol).append(" >= ?");
            args.add(f.from);
        }
        if (f.to != null) {
            sql.append(" AND ").append(timeCol).append(" <= ?");
            args.add(f.to);
        }
        if (f.actor != null) {
            sql.append(" AND ").append(actorCol).append(" = ?");
            args.add(f.actor);
        }
        if (f.outcome != null && outcomeCol != null) {
            sql.append(" AND ").append(outcomeCol).append(" = ?");
            args.add(f.outcome);
        }
        if (f.q != null) {
            // Escapes backslash first, then % and _, so user text is matched literally with
            // backslash as the LIKE escape: "50%_off" becomes "%50\%\_off%".
            String like = "%" + f.q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            sql.append(" AND (");
            for (int i = 0; i < searchCols.length; i++) {
                // The same pattern is bound once per search column, and the columns are OR-ed
                // inside parentheses so the search cannot widen the surrounding AND conditions.
                sql.append(i == 0 ? "" : " OR ").append(searchCols[i]).append(" LIKE ?");
                args.add(like);
            }
            sql.append(")");
        }
    }

    /**
     * Binds by position starting at 1. Timestamps and Integers keep their types, which matters for
     * the LIMIT and OFFSET Integers; everything else is bound as its string form.
     */
    private static void bind(PreparedStatement st, List<Object> args) throws SQLException {
        for (int i = 0; i < args.size(); i++) {
            Object a = args.get(i);
            if (a instanceof Timestamp) st.setTimestamp(i + 1, (Timestamp) a);
            else if (a instanceof Integer) st.setInt(i + 1, (Integer) a);
            else st.setString(i + 1, String.valueOf(a));
        }
    }

    /**
     * Reads columns by index 1 to 11, so every union branch must keep the same column order.
     */
    private static Event row(ResultSet rs) throws SQLException {
        Event e = new Event();
        e.id = rs.getString(1);
        Timestamp t = rs.getTimestamp(2);
        e.time = t == null ? 0 : t.getTime();
        e.category = rs.getString(3);
        e.action = rs.getString(4);
        e.outcome = rs.getString(5);
        e.actor = rs.getString(6);
        e.remoteAddr = rs.getString(7);
        e.targetType = rs.getString(8);
        e.targetName = rs.getString(9);
        e.detail = rs.getString(10);
        e.source = rs.getString(11);
        return e;
    }

    /**
     * Turns SQLState 42S02 into a message about the missing table and any other SQL failure into a
     * general read error, keeping the cause in both cases.
     */
    private static GuacamoleException dbError(SQLException e) {
        // 42S02 = table or view does not exist: migrations not applied yet.
        if ("42S02".equals(e.getSQLState()))
            return new GuacamoleServerException(
                    "The activity log table is missing. Run: sudo weltevex-admin migrate", e);
        return new GuacamoleServerException("Couldn't read the activity log.", e);
    }

    // ── GET events ──────────────────────────────────────────────────────

    @GET
    @Path("events")
    @Produces(MediaType.APPLICATION_JSON)
    public Page events(@QueryParam("from") String from,
                       @QueryParam("to") String to,
                       @QueryParam("category") String category,
                       @QueryParam("actor") String actor,
                       @QueryParam("outcome") String outcome,
                       @QueryParam("q") String q,
                       @QueryParam("limit") Integer limit,
                       @QueryParam("offset") Integer offset)
            throws GuacamoleException {
        // The admin check runs before filter parsing, so a non-admin gets a security error even
        // when the parameters are bad.
        requireAdmin();
        Filter f = Filter.of(from, to, category, actor, outcome, q);
        Page page = new Page();
        // A missing limit defaults to 100, and a missing or negative offset becomes zero.
        page.limit = Math.max(1, Math.min(limit == null ? 100 : limit, MAX_PAGE));
        page.offset = Math.max(0, offset == null ? 0 : offset);

        try (Connection db = MfaResource.connectDatabase()) {
            List<Object> args = new ArrayList<>();
            // merged() fills args. That same list binds the count query, and a copy with limit and
            // offset appended binds the page query.
            String merged = merged(f, args);

            try (PreparedStatement count = db.prepareStatement(
                    "SELECT COUNT(*) FROM (" + merged + ") a")) {
                bind(count, args);
                try (ResultSet rs = count.executeQuery()) {
                    rs.next();
                    page.total = rs.getLong(1);
                }
            }

            // Copied so the count's arguments stay as they are; LIMIT and OFFSET are the last two
            // placeholders of the page query.
            List<Object> pageArgs = new ArrayList<>(args);
            pageArgs.add(page.limit);
            pageArgs.add(page.offset);
            // id breaks ties between equal times, so the order of rows across pages is repeatable.
            try (PreparedStatement st = db.prepareStatement(
                    "SELECT * FROM (" + merged + ") a ORDER BY t DESC, id DESC LIMIT ? OFFSET ?")) {
                bind(st, pageArgs);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) page.events.add(row(rs));
                }
            }
        } catch (SQLException e) {
            throw dbError(e);
        }
        return page;
    }

    // ── GET export (CSV) ────────────────────────────────────────────────

    /** RFC-4180-ish CSV, with formula neutralisation for spreadsheet importers. */
    static String csv(String v) {
        if (v == null) return "";
        // Cells starting with =, +, -, @, tab or carriage return get a leading apostrophe so
        // spreadsheets show them as text: =SUM(A1) becomes '=SUM(A1).
        if (!v.isEmpty() && "=+-@\t\r".indexOf(v.charAt(0)) >= 0) v = "'" + v;
        // Quoting comes after the apostrophe and doubles inner quotes: a"b,c becomes "a""b,c".
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r"))
            v = "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }

    @GET
    @Path("export")
    @Produces("text/csv")
    public Response export(@QueryParam("from") String from,
                           @QueryParam("to") String to,
                           @QueryParam("category") String category,
                           @QueryParam("actor") String actor,
                           @QueryParam("outcome") String outcome,
                           @QueryParam("q") String q)
            throws GuacamoleException {
        // The identifier is kept for the export's own audit record.
        String admin = requireAdmin();
        Filter f = Filter.of(from, to, category, actor, outcome, q);

        // All rows are read and the connection is closed before the response is built, so the
        // streaming lambda below writes only from memory.
        List<Event> rows = new ArrayList<>();
        try (Connection db = MfaResource.connectDatabase()) {
            List<Object> args = new ArrayList<>();
            String merged = merged(f, args);
            // Appended after merged() has filled args, matching the single LIMIT placeholder at
            // the end of the statement.
            args.add(MAX_EXPORT);
            try (PreparedStatement st = db.prepareStatement(
                    "SELECT * FROM (" + merged + ") a ORDER BY t DESC, id DESC LIMIT ?")) {
                bind(st, args);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) rows.add(row(rs));
                }
            }
        } catch (SQLException e) {
            throw dbError(e);
        }

        // The export is recorded before any CSV is streamed, together with the row count and
        // whichever filters were set.
        StringBuilder what = new StringBuilder("Exported ").append(rows.size()).append(" rows as CSV");
        if (!f.categories.isEmpty()) what.append("; categories ").append(String.join(",", f.categories));
        if (f.actor != null) what.append("; user ").append(f.actor);
        if (f.from != null) what.append("; from ").append(f.from);
        if (f.to != null) what.append("; to ").append(f.to);
        if (f.q != null) what.append("; search '").append(f.q).append("'");
        AuditLog.event("audit", "audit.exported").actor(admin).remote(remote())
                .detail(what.toString()).record();

        // Times are written as ISO 8601 with milliseconds and the offset of the server's default
        // zone.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        fmt.setTimeZone(TimeZone.getDefault());

        StreamingOutput stream = out -> {
            // The header names the columns, and every line ends with CRLF.
            StringBuilder b = new StringBuilder("time,category,action,outcome,user,from,target_type,target,detail,source\r\n");
            for (Event e : rows) {
                // A row whose time was null (time 0) is written as the epoch start.
                b.append(csv(fmt.format(new Date(e.time)))).append(',')
                 .append(csv(e.category)).append(',')
                 .append(csv(e.action)).append(',')
                 .append(csv(e.outcome)).append(',')
                 .append(csv(e.actor)).append(',')
                 .append(csv(e.remoteAddr)).append(',')
                 .append(csv(e.targetType)).append(',')
                 .append(csv(e.targetName)).append(',')
                 .append(csv(e.detail)).append(',')
                 .append(csv(e.source)).append("\r\n");
                // Flushes once the buffer passes 65536 characters, so the output is written in
                // chunks instead of as one string.
                if (b.length() > 65536) {
                    out.write(b.toString().getBytes(StandardCharsets.UTF_8));
                    b.setLength(0);
                }
            }
            // Writes what is left, which is just the header line when no row matched.
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        };

        // The timestamp in the filename uses the server's default time zone.
        String filename = "weltevex-activity-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".csv";
        return Response.ok(stream, "text/csv; charset=utf-8")
                .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                .header("Cache-Control", "no-store")
                .build();
    }

    // ── GET / PUT settings ──────────────────────────────────────────────

    @GET
    @Path("settings")
    @Produces(MediaType.APPLICATION_JSON)
    public Settings settings() throws GuacamoleException {
        requireAdmin();
        Settings s = new Settings();
        try (Connection db = MfaResource.connectDatabase()) {
            // 365 days for activity and 0 (forever) for session history are the defaults passed to
            // AuditLog.setting.
            s.retentionDays = AuditLog.setting(db, "audit.retention-days", 365);
            s.sessionRetentionDays = AuditLog.setting(db, "audit.session-history-retention-days", 0);
            // One query returns all three stats. MIN yields NULL on an empty table, which becomes
            // a null oldestEvent, while the counts yield 0.
            try (PreparedStatement st = db.prepareStatement(
                    "SELECT (SELECT MIN(event_time) FROM bg_audit_event),"
                  + " (SELECT COUNT(*) FROM bg_audit_event),"
                  + " (SELECT COUNT(*) FROM guacamole_connection_history)");
                 ResultSet rs = st.executeQuery()) {
                rs.next();
                Timestamp oldest = rs.getTimestamp(1);
                s.oldestEvent = oldest == null ? null : oldest.getTime();
                s.eventCount = rs.getLong(2);
                s.sessionCount = rs.getLong(3);
            }
        } catch (SQLException e) {
            throw dbError(e);
        }
        return s;
    }

    /**
     * Rejects null, negative and values above 3650, so both retention fields must be present in
     * the PUT body.
     */
    private static int checkDays(Integer v, String what) throws GuacamoleClientException {
        if (v == null || v < 0 || v > 3650)
            throw new GuacamoleClientException(what + " must be a number of days from 0 to 3650 (0 keeps everything).");
        return v;
    }

    /**
     * Inserts the setting, or on a duplicate key overwrites its value and updated_by. The day
     * count is stored as text.
     */
    private static void put(Connection db, String name, int days, String updatedBy) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(
                "INSERT INTO bg_setting (name, value, updated_by) VALUES (?, ?, ?)"
              + " ON DUPLICATE KEY UPDATE value = VALUES(value), updated_by = VALUES(updated_by)")) {
            st.setString(1, name);
            st.setString(2, Integer.toString(days));
            st.setString(3, updatedBy);
            st.executeUpdate();
        }
    }

    @PUT
    @Path("settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Settings saveSettings(Settings body) throws GuacamoleException {
        String admin = requireAdmin();
        if (body == null) throw new GuacamoleClientException("Nothing to save.");
        int retention = checkDays(body.retentionDays, "Activity retention");
        int sessions = checkDays(body.sessionRetentionDays, "Session history retention");
        // Activity retention must be 0 or 7..3650, while session history has no minimum, so 1 is
        // accepted there.
        if (retention > 0 && retention < 7)
            throw new GuacamoleClientException("Keep activity for at least 7 days, or 0 to keep everything.");
        try (Connection db = MfaResource.connectDatabase()) {
            // Old values are read before writing so the audit record can show old -> new. Nothing
            // is recorded when both values are unchanged.
            int oldRet = AuditLog.setting(db, "audit.retention-days", 365);
            int oldSes = AuditLog.setting(db, "audit.session-history-retention-days", 0);
            put(db, "audit.retention-days", retention, admin);
            put(db, "audit.session-history-retention-days", sessions, admin);
            if (oldRet != retention || oldSes != sessions)
                AuditLog.event("audit", "audit.settings_changed").actor(admin).remote(remote())
                        .detail("Activity retention "
                                + (oldRet == 0 ? "forever" : oldRet + " days") + " -> "
                                + (retention == 0 ? "forever" : retention + " days")
                                + "; session history "
                                + (oldSes == 0 ? "forever" : oldSes + " days") + " -> "
                                + (sessions == 0 ? "forever" : sessions + " days"))
                        .record();
        } catch (SQLException e) {
            throw dbError(e);
        }
        // Returns a fresh read, which checks admin again and opens a new connection, so the reply
        // shows the stored values and current counts.
        return settings();
    }

    // ── POST purge ──────────────────────────────────────────────────────

    @POST
    @Path("purge")
    @Produces(MediaType.APPLICATION_JSON)
    public PurgeResult purge() throws GuacamoleException {
        String admin = requireAdmin();
        PurgeResult r = new PurgeResult();
        try (Connection db = MfaResource.connectDatabase()) {
            // AuditLog.purge reports activity deletions at index 0 and session history deletions
            // at index 1.
            int[] done = AuditLog.purge(db);
            r.activityDeleted = done[0];
            r.sessionsDeleted = done[1];
        } catch (SQLException e) {
            throw dbError(e);
        }
        // Recorded after the connection is closed, and only when the purge did not throw.
        AuditLog.event("audit", "audit.purged").actor(admin).remote(remote())
                .detail("Applied retention now: deleted " + r.activityDeleted + " activity rows"
                        + " and " + r.sessionsDeleted + " session history rows")
                .record();
        return r;
    }
}
