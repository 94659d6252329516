/*
 * STAND-IN for Apache Guacamole's MySQL authentication extension (guacamole-auth-jdbc-mysql),
 * which no package registry serves: users, groups and connections over the Guacamole tables.
 */
package guacamole.standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleUnsupportedException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.AbstractConnection;
import org.apache.guacamole.net.auth.AbstractUser;
import org.apache.guacamole.net.auth.AbstractUserGroup;
import org.apache.guacamole.net.auth.Permissions;
import org.apache.guacamole.net.auth.RelatedObjectSet;
import org.apache.guacamole.net.auth.permission.ObjectPermissionSet;
import org.apache.guacamole.net.auth.permission.SystemPermissionSet;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

public final class MysqlObjects {

    private MysqlObjects() {}

    /** A user: a stored one (ids set), or a new one that the user directory's add stores. */
    public static final class User extends AbstractUser {

        Long userId;
        Long entityId;
        private boolean disabled;
        private Map<String, String> attributes = new HashMap<>();

        @Override
        public Map<String, String> getAttributes() {
            return attributes;
        }

        @Override
        public void setAttributes(Map<String, String> attributes) {
            this.attributes = new HashMap<>(attributes);
        }

        @Override
        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        @Override
        public SystemPermissionSet getSystemPermissions() {
            return new MysqlPermissions.System(entityId);
        }

        @Override
        public ObjectPermissionSet getConnectionPermissions() {
            return new MysqlPermissions.Connections(entityId);
        }

        @Override
        public RelatedObjectSet getUserGroups() {
            return MysqlPermissions.Members.groupsOf(entityId);
        }

        /** The user's own permissions. */
        @Override
        public Permissions getEffectivePermissions() {
            // Permissions inherited from the user's groups are left out here, unlike the real
            // extension, whose effective permissions also include those of every group the user
            // belongs to.
            return this;
        }

        /** The stored user of that name, attributes included, or null. */
        static User load(String identifier) throws GuacamoleException {
            for (Object[] row : Database.rows("SELECT u.user_id, e.entity_id, u.disabled FROM guacamole_user u"
                    + " JOIN guacamole_entity e ON e.entity_id = u.entity_id WHERE e.type = 'USER' AND e.name = ?",
                    identifier)) {
                User user = new User();
                user.setIdentifier(identifier);
                user.userId = ((Number) row[0]).longValue();
                user.entityId = ((Number) row[1]).longValue();
                user.disabled = Boolean.TRUE.equals(row[2]) || Integer.valueOf(1).equals(row[2]);
                // Only guacamole_user_attribute rows become attributes in this stub; the real
                // extension also reports guacamole_user columns, such as the full name and the
                // expired flag, as attributes.
                Map<String, String> attributes = new HashMap<>();
                for (Object[] attribute : Database.rows("SELECT attribute_name, attribute_value"
                        + " FROM guacamole_user_attribute WHERE user_id = ?", user.userId))
                    attributes.put((String) attribute[0], (String) attribute[1]);
                user.setAttributes(attributes);
                return user;
            }
            return null;
        }
    }

    /** A user group: a stored one (ids set), or a new one that the group directory's add stores. */
    static final class Group extends AbstractUserGroup {

        Long groupId;
        Long entityId;
        private boolean disabled;

        @Override
        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        @Override
        public SystemPermissionSet getSystemPermissions() {
            return new MysqlPermissions.System(entityId);
        }

        @Override
        public ObjectPermissionSet getConnectionPermissions() {
            return new MysqlPermissions.Connections(entityId);
        }

        @Override
        public RelatedObjectSet getUserGroups() {
            return MysqlPermissions.Members.groupsOf(entityId);
        }

        @Override
        public RelatedObjectSet getMemberUsers() {
            return MysqlPermissions.Members.membersOf(groupId, "USER");
        }

        @Override
        public RelatedObjectSet getMemberUserGroups() {
            return MysqlPermissions.Members.membersOf(groupId, "USER_GROUP");
        }

        static Group load(String identifier) throws GuacamoleException {
            for (Object[] row : Database.rows("SELECT g.user_group_id, e.entity_id, g.disabled FROM guacamole_user_group g"
                    + " JOIN guacamole_entity e ON e.entity_id = g.entity_id WHERE e.type = 'USER_GROUP' AND e.name = ?",
                    identifier)) {
                Group group = new Group();
                group.setIdentifier(identifier);
                group.groupId = ((Number) row[0]).longValue();
                group.entityId = ((Number) row[1]).longValue();
                group.disabled = Boolean.TRUE.equals(row[2]) || Integer.valueOf(1).equals(row[2]);
                return group;
            }
            return null;
        }
    }

    /** A connection with its configuration: protocol and parameters. */
    static final class Connection extends AbstractConnection {

        @Override
        public java.util.Date getLastActive() {
            // Always null in this stub; the real extension reports when the connection was last
            // used, from its history.
            return null;
        }

        @Override
        public int getActiveConnections() {
            // Always 0 here, whereas the real extension counts the connection's current sessions.
            return 0;
        }

        @Override
        public Map<String, String> getAttributes() {
            // The real extension has connection attributes, such as connection limits, and stores
            // what is set; this stub reports none and its setAttributes drops its argument.
            return Collections.emptyMap();
        }

        @Override
        public void setAttributes(Map<String, String> attributes) {
        }

        /** The stand-in has no guacd to open a session with. */
        @Override
        public GuacamoleTunnel connect(GuacamoleClientInformation info, Map<String, String> tokens)
                throws GuacamoleException {
            throw new GuacamoleUnsupportedException("The stand-in Guacamole opens no sessions.");
        }

        static Connection load(String identifier) throws GuacamoleException {
            for (Object[] row : Database.rows("SELECT connection_name, protocol FROM guacamole_connection"
                    + " WHERE CAST(connection_id AS CHAR) = ?", identifier)) {
                Connection connection = new Connection();
                connection.setIdentifier(identifier);
                connection.setName((String) row[0]);
                GuacamoleConfiguration configuration = new GuacamoleConfiguration();
                configuration.setProtocol((String) row[1]);
                for (Object[] parameter : Database.rows("SELECT parameter_name, parameter_value"
                        + " FROM guacamole_connection_parameter WHERE CAST(connection_id AS CHAR) = ?", identifier))
                    configuration.setParameter((String) parameter[0], (String) parameter[1]);
                connection.setConfiguration(configuration);
                return connection;
            }
            return null;
        }
    }
}
