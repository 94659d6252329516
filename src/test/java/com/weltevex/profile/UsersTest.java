package com.weltevex.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.permission.ObjectPermission;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import guacamole.standin.MysqlObjects;

/** Profile checks, email account names, the two-factor guard, the audit trail. */
class UsersTest {

    private UserContext context;
    private Directory<User> users;

    @BeforeEach
    void signIn() throws Exception {
        Host.reset();
        context = Host.signIn("guacadmin", "guacadmin");
        users = context.getUserDirectory();
    }

    /** A new user as the host's REST API builds one from a request. */
    private static User newUser(String username, String... attributes) {
        User user = new MysqlObjects.User();
        user.setIdentifier(username);
        user.setPassword("secret");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < attributes.length; i += 2)
            map.put(attributes[i], attributes[i + 1]);
        user.setAttributes(map);
        return user;
    }

    /** Saves these attributes on the stored user, as a PUT does. */
    private void save(String username, String... attributes) throws GuacamoleException {
        User user = users.get(username);
        Map<String, String> map = new HashMap<>(user.getAttributes());
        for (int i = 0; i + 1 < attributes.length; i += 2)
            map.put(attributes[i], attributes[i + 1]);
        user.setAttributes(map);
        users.update(user);
    }

    private static String attribute(String username, String name) throws Exception {
        List<String> values = Host.column("SELECT a.attribute_value FROM guacamole_user_attribute a"
                + " JOIN guacamole_user u ON u.user_id = a.user_id JOIN guacamole_entity e ON e.entity_id = u.entity_id"
                + " WHERE e.name = ? AND a.attribute_name = ?", username, name);
        return values.isEmpty() ? null : values.get(0);
    }

    @Test
    void profileChecksOnCreateAndSave() throws Exception {
        users.add(newUser("ann@example.com", ProfileUserContext.FIRST_NAME, "Ann",
                ProfileUserContext.AVATAR, "data:image/png;base64,iVBORw0KGgo="));
        assertEquals("Ann", attribute("ann@example.com", ProfileUserContext.FIRST_NAME));

        GuacamoleClientException tooLong = assertThrows(GuacamoleClientException.class,
                () -> save("ann@example.com", ProfileUserContext.FIRST_NAME, "x".repeat(65)));
        assertEquals("First name can be at most 64 characters.", tooLong.getMessage());
        assertThrows(GuacamoleClientException.class,
                () -> save("ann@example.com", ProfileUserContext.AVATAR, "data:image/gif;base64,R0lGODlh"));
        assertThrows(GuacamoleClientException.class,
                () -> save("ann@example.com", ProfileUserContext.NICKNAME, "line\nbreak"));
        assertThrows(GuacamoleClientException.class,
                () -> users.add(newUser("ben@example.com", ProfileUserContext.AVATAR, "data:image/png;base64,"
                        + "A".repeat(ProfileUserContext.MAX_AVATAR_LENGTH))));

        save("ann@example.com", ProfileUserContext.LAST_NAME, "Lee", ProfileUserContext.AVATAR, "");
        assertEquals("Lee", attribute("ann@example.com", ProfileUserContext.LAST_NAME));
        assertEquals("Ann", attribute("ann@example.com", ProfileUserContext.FIRST_NAME));
    }

    @Test
    void emailIsTheAccountName() throws Exception {
        users.add(newUser(" Alice@Example.COM ", ProfileUserContext.EMAIL, "someone@else.org"));
        assertEquals("alice@example.com", users.get("alice@example.com").getIdentifier());
        assertEquals("alice@example.com", attribute("alice@example.com", ProfileUserContext.EMAIL));

        for (String refused : new String[] { "alice", "alice@localhost", "a b@example.com" })
            assertThrows(GuacamoleClientException.class, () -> users.add(newUser(refused)));
        assertEquals(List.of("alice@example.com", "guacadmin"), Host.column("SELECT name FROM guacamole_entity ORDER BY name"));
    }

    @Test
    void aSaveCantWipeAStoredTwoFactorSignIn() throws Exception {
        users.add(newUser("tom@example.com", MfaResource.TOTP_SECRET, "JBSWY3DPEHPK3PXP",
                MfaResource.TOTP_CONFIRMED, "true"));

        User dropped = users.get("tom@example.com");
        dropped.setAttributes(Collections.singletonMap(ProfileUserContext.FIRST_NAME, "Tom"));
        assertThrows(GuacamoleClientException.class, () -> users.update(dropped));
        assertThrows(GuacamoleClientException.class, () -> save("tom@example.com", MfaResource.TOTP_CONFIRMED, "false"));
        assertThrows(GuacamoleClientException.class, () -> save("tom@example.com", "guac-totp-key-generated", "false"));

        save("tom@example.com", ProfileUserContext.FIRST_NAME, "Tom");
        assertEquals("Tom", attribute("tom@example.com", ProfileUserContext.FIRST_NAME));
        assertEquals("JBSWY3DPEHPK3PXP", attribute("tom@example.com", MfaResource.TOTP_SECRET));
    }

    @Test
    void permissionAndMembershipChangesAreRecordedOnce() throws Exception {
        Host.connection(1, "web");
        users.add(newUser("sam@example.com"));
        Host.sql("INSERT INTO guacamole_entity (name, type) VALUES ('ops', 'USER_GROUP')");
        Host.sql("INSERT INTO guacamole_user_group (entity_id) SELECT entity_id FROM guacamole_entity WHERE name = 'ops'");

        users.get("sam@example.com").getConnectionPermissions().addPermission(ObjectPermission.Type.READ, "1");
        context.getUserGroupDirectory().get("ops").getMemberUsers().addObjects(Collections.singleton("sam@example.com"));
        assertThrows(GuacamoleException.class, () -> users.get("sam@example.com")
                .getConnectionPermissions().addPermission(ObjectPermission.Type.READ, "999"));
        assertThrows(GuacamoleException.class, () -> users.get("sam@example.com")
                .getUserGroups().addObjects(Collections.singleton("no-such-group")));

        assertEquals(List.of(
                "permission|permission.granted|guacadmin|127.0.0.1|user|sam@example.com|READ on connection 1",
                "group|group.member_added|guacadmin|127.0.0.1|group|ops|Added member user sam@example.com"),
                Host.column("SELECT CONCAT_WS('|', category, action, actor, remote_addr, target_type, target_name,"
                        + " detail) FROM bg_audit_event ORDER BY event_id"));
        assertTrue(Host.column("SELECT 1 FROM guacamole_connection_permission WHERE connection_id = 1").size() == 1);

        // A change goes through even when its event can't be written.
        Host.sql("DROP TABLE bg_audit_event");
        users.get("sam@example.com").getConnectionPermissions().removePermission(ObjectPermission.Type.READ, "1");
        assertTrue(Host.column("SELECT 1 FROM guacamole_connection_permission WHERE connection_id = 1").isEmpty());
    }
}
