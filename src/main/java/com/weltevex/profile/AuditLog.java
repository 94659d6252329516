package com.weltevex.profile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.guacamole.GuacamoleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity log's own events (bg_audit_event) and its retention settings
 * (bg_setting), in the Guacamole MySQL database.
 */
final class AuditLog {

    private static final Logger logger = LoggerFactory.getLogger(AuditLog.class);

    private AuditLog() {}

    /** One event, filled in with the chained setters and written by record(). */
    static final class Event {

        private final String category;
        private final String action;
        private String actor;
        private String remote;
        private String targetType;
        private String targetName;
        private String detail;

        private Event(String category, String action) {
            this.category = category;
            this.action = action;
        }

        Event actor(String actor) {
            this.actor = actor;
            return this;
        }

        Event remote(String remote) {
            this.remote = remote;
            return this;
        }

        Event target(String type, String name) {
            this.targetType = type;
            this.targetName = name;
            return this;
        }

        Event detail(String detail) {
            this.detail = detail;
            return this;
        }

        /**
         * Writes the event as a success from the web, at the database's current time. A failure
         * is only logged, so recording never breaks the action it reports.
         */
        void record() {
            try (Connection db = MfaResource.connectDatabase();
                 PreparedStatement st = db.prepareStatement(
                    "INSERT INTO bg_audit_event (event_time, category, action, outcome, actor,"
                  + " remote_addr, target_type, target_name, detail, source)"
                  + " VALUES (NOW(), ?, ?, 'success', ?, ?, ?, ?, ?, 'web')")) {
                st.setString(1, category);
                st.setString(2, action);
                st.setString(3, actor);
                st.setString(4, remote);
                st.setString(5, targetType);
                st.setString(6, targetName);
                st.setString(7, detail);
                st.executeUpdate();
            } catch (GuacamoleException | SQLException | RuntimeException e) {
                logger.warn("Couldn't record the activity event \"{}\".", action, e);
            }
        }
    }

    static Event event(String category, String action) {
        return new Event(category, action);
    }

    /** The number stored under the name, or the fallback when there is no row or no number. */
    static int setting(Connection db, String name, int fallback) throws SQLException {
        try (PreparedStatement st = db.prepareStatement("SELECT value FROM bg_setting WHERE name = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null)
                    return fallback;
                try {
                    return Integer.parseInt(rs.getString(1).trim());
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
        }
    }

    /**
     * Applies the retention settings now: activity rows older than the activity retention, and
     * closed sessions that ended longer ago than the session history retention, are deleted. A
     * retention of 0 keeps everything.
     *
     * @return {activity rows deleted, session history rows deleted}
     */
    static int[] purge(Connection db) throws SQLException {
        int activityDays = setting(db, "audit.retention-days", 365);
        int sessionDays = setting(db, "audit.session-history-retention-days", 0);
        return new int[] {
            deleteOlder(db, "DELETE FROM bg_audit_event"
                    + " WHERE event_time < DATE_SUB(NOW(), INTERVAL ? DAY)", activityDays),
            deleteOlder(db, "DELETE FROM guacamole_connection_history WHERE end_date IS NOT NULL"
                    + " AND end_date < DATE_SUB(NOW(), INTERVAL ? DAY)", sessionDays)
        };
    }

    private static int deleteOlder(Connection db, String sql, int days) throws SQLException {
        if (days <= 0)
            return 0;
        try (PreparedStatement st = db.prepareStatement(sql)) {
            st.setInt(1, days);
            return st.executeUpdate();
        }
    }
}
