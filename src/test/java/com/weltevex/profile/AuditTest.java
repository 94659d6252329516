package com.weltevex.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The activity log, its export, its retention settings and purge. */
class AuditTest {

    private AuditResource log;

    @BeforeEach
    void seed() throws Exception {
        Host.reset();
        Host.sql("INSERT INTO bg_audit_event (event_id, event_time, category, action, outcome, actor, detail, source)"
                + " VALUES (1, NOW() - INTERVAL 400 DAY, 'auth', 'auth.login', 'success', 'ann', 'old sign-in', 'web'),"
                + " (2, NOW() - INTERVAL 3 HOUR, 'auth', 'auth.login', 'failure', 'bob', '=1+1', 'web'),"
                + " (3, NOW() - INTERVAL 1 HOUR, 'user', 'user.created', 'success', 'ann', 'Created 50% more', 'web')");
        Host.sql("INSERT INTO guacamole_connection_history (history_id, username, remote_host, connection_name,"
                + " start_date, end_date) VALUES"
                + " (7, 'cat', '10.0.0.9', 'web', NOW() - INTERVAL 200 DAY, NOW() - INTERVAL 199 DAY),"
                + " (8, 'cat', '10.0.0.9', 'db', NOW() - INTERVAL 2 HOUR, NOW() - INTERVAL 90 MINUTE),"
                + " (9, 'dan', '10.0.0.8', 'web', NOW() - INTERVAL 300 DAY, NULL)");
        log = Host.resource(Host.signIn("guacadmin", "guacadmin")).sessions();
    }

    private static String ids(AuditResource.Page page) {
        return page.events.stream().map(e -> e.id).collect(Collectors.joining(","));
    }

    @Test
    void eventsMergeSessionHistoryNewestFirst() throws Exception {
        AuditResource.Page all = log.events(null, null, null, null, null, null, null, null);
        assertEquals(8, all.total);
        assertEquals("e3,x8,s8,e2,x7,s7,s9,e1", ids(all));
        assertEquals("Session ended after 30 min", all.events.get(1).detail);
        assertEquals("Session started (still open)", all.events.get(6).detail);

        assertEquals("x8,s8,x7,s7,s9", ids(log.events(null, null, "Session", null, null, null, null, null)));
        assertEquals("s8,s7,s9", ids(log.events(null, null, "session", null, "success", null, null, null)));
        assertEquals("e2", ids(log.events(null, null, "auth,,mfa", null, "failure", null, null, null)));
        assertEquals("e3", ids(log.events(null, null, null, null, null, "50%", null, null)));
        assertEquals("x8,s8,x7,s7", ids(log.events(null, null, null, "cat", null, null, null, null)));

        AuditResource.Page second = log.events(null, null, null, null, null, null, 3, 3);
        assertEquals(8, second.total);
        assertEquals("e2,x7,s7", ids(second));

        assertThrows(GuacamoleClientException.class, () -> log.events(null, null, "bogus", null, null, null, null, null));
        assertThrows(GuacamoleClientException.class, () -> log.events(null, null, null, null, "Success", null, null, null));
        assertThrows(GuacamoleClientException.class, () -> log.events("yesterday", null, null, null, null, null, null, null));
    }

    @Test
    void exportIsCsvAndIsRecorded() throws Exception {
        Response response = log.export(null, null, "auth", null, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        List<String> lines = Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\r\n"));

        assertEquals("time,category,action,outcome,user,from,target_type,target,detail,source", lines.get(0));
        assertEquals(3, lines.size());
        assertTrue(lines.get(1).endsWith(",auth,auth.login,failure,bob,,,,'=1+1,web"), lines.get(1));
        assertTrue(response.getHeaderString("Content-Disposition").startsWith("attachment; filename=\"weltevex-activity-"));
        assertEquals(List.of("guacadmin|127.0.0.1|Exported 2 rows as CSV; categories auth"),
                Host.column("SELECT CONCAT_WS('|', actor, remote_addr, detail) FROM bg_audit_event"
                        + " WHERE action = 'audit.exported'"));
    }

    private static AuditResource.Settings days(Integer activity, Integer sessions) {
        AuditResource.Settings settings = new AuditResource.Settings();
        settings.retentionDays = activity;
        settings.sessionRetentionDays = sessions;
        return settings;
    }

    @Test
    void retentionSettingsAreSavedAndRecorded() throws Exception {
        AuditResource.Settings defaults = log.settings();
        assertEquals(365, defaults.retentionDays);
        assertEquals(0, defaults.sessionRetentionDays);
        assertEquals(3L, defaults.eventCount);
        assertEquals(3L, defaults.sessionCount);

        assertThrows(GuacamoleClientException.class, () -> log.saveSettings(days(6, 0)));
        assertThrows(GuacamoleClientException.class, () -> log.saveSettings(days(30, null)));
        assertThrows(GuacamoleClientException.class, () -> log.saveSettings(days(3651, 0)));

        AuditResource.Settings saved = log.saveSettings(days(30, 90));
        assertEquals(30, saved.retentionDays);
        assertEquals(90, log.settings().sessionRetentionDays);
        log.saveSettings(days(30, 90));
        assertEquals(List.of("Activity retention 365 days -> 30 days; session history forever -> 90 days"),
                Host.column("SELECT detail FROM bg_audit_event WHERE action = 'audit.settings_changed'"));
    }

    @Test
    void purgeAppliesRetentionNow() throws Exception {
        AuditResource.PurgeResult kept = log.purge();
        assertEquals(1, kept.activityDeleted);
        assertEquals(0, kept.sessionsDeleted);

        log.saveSettings(days(0, 90));
        AuditResource.PurgeResult purged = log.purge();
        assertEquals(0, purged.activityDeleted);
        assertEquals(1, purged.sessionsDeleted);
        assertEquals(List.of("8", "9"), Host.column("SELECT history_id FROM guacamole_connection_history ORDER BY 1"));
        assertEquals(List.of("Applied retention now: deleted 1 activity rows and 0 session history rows",
                "Applied retention now: deleted 0 activity rows and 1 session history rows"),
                Host.column("SELECT detail FROM bg_audit_event WHERE action = 'audit.purged' ORDER BY event_id"));

        Host.user("nia@example.com", "secret");
        AuditResource nonAdmin = Host.resource(Host.signIn("nia@example.com", "secret")).sessions();
        assertThrows(GuacamoleSecurityException.class, () -> nonAdmin.events(null, null, null, null, null, null, null, null));
        assertThrows(GuacamoleSecurityException.class, nonAdmin::purge);
    }
}
