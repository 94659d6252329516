/*
 * STAND-IN for Apache Guacamole's MySQL authentication extension (guacamole-auth-jdbc-mysql),
 * which no package registry serves: permission and membership sets over the Guacamole tables.
 */
package guacamole.standin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.RelatedObjectSet;
import org.apache.guacamole.net.auth.permission.ObjectPermission;
import org.apache.guacamole.net.auth.permission.ObjectPermissionSet;
import org.apache.guacamole.net.auth.permission.SystemPermission;
import org.apache.guacamole.net.auth.permission.SystemPermissionSet;

final class MysqlPermissions {

    private MysqlPermissions() {}

    /** guacamole_system_permission rows of one entity. */
    static final class System implements SystemPermissionSet {

        private final long entityId;

        System(long entityId) {
            this.entityId = entityId;
        }

        @Override
        public Set<SystemPermission> getPermissions() throws GuacamoleException {
            Set<SystemPermission> permissions = new HashSet<>();
            for (String type : Database.strings("SELECT permission FROM guacamole_system_permission"
                    + " WHERE entity_id = ?", entityId))
                permissions.add(new SystemPermission(SystemPermission.Type.valueOf(type)));
            return permissions;
        }

        @Override
        public boolean hasPermission(SystemPermission.Type permission) throws GuacamoleException {
            return getPermissions().contains(new SystemPermission(permission));
        }

        @Override
        public void addPermission(SystemPermission.Type permission) throws GuacamoleException {
            addPermissions(Collections.singleton(new SystemPermission(permission)));
        }

        @Override
        public void removePermission(SystemPermission.Type permission) throws GuacamoleException {
            removePermissions(Collections.singleton(new SystemPermission(permission)));
        }

        /**
         * No check is made on who asks, unlike the real extension, where only a user with
         * ADMINISTER rights may change permissions and anyone else is refused.
         */
        @Override
        public void addPermissions(Set<SystemPermission> permissions) throws GuacamoleException {
            for (SystemPermission permission : permissions)
                Database.update("INSERT IGNORE INTO guacamole_system_permission (entity_id, permission)"
                        + " VALUES (?, ?)", entityId, permission.getType().name());
        }

        @Override
        public void removePermissions(Set<SystemPermission> permissions) throws GuacamoleException {
            for (SystemPermission permission : permissions)
                Database.update("DELETE FROM guacamole_system_permission WHERE entity_id = ?"
                        + " AND permission = ?", entityId, permission.getType().name());
        }
    }

    /** guacamole_connection_permission rows of one entity. */
    static final class Connections implements ObjectPermissionSet {

        private final long entityId;

        Connections(long entityId) {
            this.entityId = entityId;
        }

        @Override
        public Set<ObjectPermission> getPermissions() throws GuacamoleException {
            Set<ObjectPermission> permissions = new HashSet<>();
            for (Object[] row : Database.rows("SELECT permission, connection_id"
                    + " FROM guacamole_connection_permission WHERE entity_id = ?", entityId))
                permissions.add(new ObjectPermission(ObjectPermission.Type.valueOf(row[0].toString()),
                        row[1].toString()));
            return permissions;
        }

        @Override
        public boolean hasPermission(ObjectPermission.Type permission, String identifier) throws GuacamoleException {
            return getPermissions().contains(new ObjectPermission(permission, identifier));
        }

        @Override
        public void addPermission(ObjectPermission.Type permission, String identifier) throws GuacamoleException {
            addPermissions(Collections.singleton(new ObjectPermission(permission, identifier)));
        }

        @Override
        public void removePermission(ObjectPermission.Type permission, String identifier) throws GuacamoleException {
            removePermissions(Collections.singleton(new ObjectPermission(permission, identifier)));
        }

        @Override
        public Collection<String> getAccessibleObjects(Collection<ObjectPermission.Type> permissions,
                Collection<String> identifiers) throws GuacamoleException {
            Set<String> accessible = new HashSet<>();
            for (ObjectPermission permission : getPermissions())
                if (permissions.contains(permission.getType()) && identifiers.contains(permission.getObjectIdentifier()))
                    accessible.add(permission.getObjectIdentifier());
            return accessible;
        }

        /**
         * As with system permissions, any caller may grant connection permissions here; the real
         * extension requires ADMINISTER rights on the connection or the system.
         */
        @Override
        public void addPermissions(Set<ObjectPermission> permissions) throws GuacamoleException {
            for (ObjectPermission permission : permissions)
                Database.update("INSERT INTO guacamole_connection_permission (entity_id, connection_id, permission)"
                        + " VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE permission = permission",
                        entityId, connectionId(permission), permission.getType().name());
        }

        @Override
        public void removePermissions(Set<ObjectPermission> permissions) throws GuacamoleException {
            for (ObjectPermission permission : permissions)
                Database.update("DELETE FROM guacamole_connection_permission WHERE entity_id = ?"
                        + " AND connection_id = ? AND permission = ?",
                        entityId, connectionId(permission), permission.getType().name());
        }

        private static long connectionId(ObjectPermission permission) throws GuacamoleClientException {
            try {
                return Long.parseLong(permission.getObjectIdentifier());
            } catch (NumberFormatException e) {
                throw new GuacamoleClientException("No such connection.");
            }
        }
    }

    /**
     * Memberships of guacamole_user_group_member, seen from one side: the groups an entity is a
     * member of (group null), or the members of one type in a group.
     */
    static final class Members implements RelatedObjectSet {

        private final Long memberEntityId;
        private final Long groupId;
        private final String memberType;

        private Members(Long memberEntityId, Long groupId, String memberType) {
            this.memberEntityId = memberEntityId;
            this.groupId = groupId;
            this.memberType = memberType;
        }

        /** The groups this entity belongs to. */
        static Members groupsOf(long entityId) {
            return new Members(entityId, null, "USER_GROUP");
        }

        /** The members of a group that are of the type USER or USER_GROUP. */
        static Members membersOf(long groupId, String type) {
            return new Members(null, groupId, type);
        }

        /**
         * Every matching name is returned here, while the real extension shows a user without
         * administrative rights only the users and groups they may read.
         */
        @Override
        public Set<String> getObjects() throws GuacamoleException {
            if (groupId == null)
                return new LinkedHashSet<>(Database.strings("SELECT e.name FROM guacamole_user_group_member m"
                        + " JOIN guacamole_user_group g ON g.user_group_id = m.user_group_id"
                        + " JOIN guacamole_entity e ON e.entity_id = g.entity_id WHERE m.member_entity_id = ?",
                        memberEntityId));
            return new LinkedHashSet<>(Database.strings("SELECT e.name FROM guacamole_user_group_member m"
                    + " JOIN guacamole_entity e ON e.entity_id = m.member_entity_id"
                    + " WHERE m.user_group_id = ? AND e.type = ?", groupId, memberType));
        }

        /**
         * Memberships change here for any caller, unlike the real extension, which requires
         * permission to update the group.
         */
        @Override
        public void addObjects(Set<String> identifiers) throws GuacamoleException {
            for (String identifier : identifiers) {
                int added = groupId == null
                        ? Database.update("INSERT IGNORE INTO guacamole_user_group_member (user_group_id, member_entity_id)"
                                + " SELECT g.user_group_id, ? FROM guacamole_user_group g"
                                + " JOIN guacamole_entity e ON e.entity_id = g.entity_id WHERE e.name = ?",
                                memberEntityId, identifier)
                        : Database.update("INSERT IGNORE INTO guacamole_user_group_member (user_group_id, member_entity_id)"
                                + " SELECT ?, entity_id FROM guacamole_entity WHERE name = ? AND type = ?",
                                groupId, identifier, memberType);
                if (added == 0 && !getObjects().contains(identifier))
                    throw new GuacamoleClientException("No such " + (groupId == null || "USER_GROUP".equals(memberType)
                            ? "group" : "user") + ": " + identifier);
            }
        }

        @Override
        public void removeObjects(Set<String> identifiers) throws GuacamoleException {
            for (String identifier : identifiers) {
                if (groupId == null)
                    Database.update("DELETE m FROM guacamole_user_group_member m"
                            + " JOIN guacamole_user_group g ON g.user_group_id = m.user_group_id"
                            + " JOIN guacamole_entity e ON e.entity_id = g.entity_id"
                            + " WHERE m.member_entity_id = ? AND e.name = ?", memberEntityId, identifier);
                else
                    Database.update("DELETE m FROM guacamole_user_group_member m"
                            + " JOIN guacamole_entity e ON e.entity_id = m.member_entity_id"
                            + " WHERE m.user_group_id = ? AND e.name = ? AND e.type = ?", groupId, identifier, memberType);
            }
        }
    }
}
