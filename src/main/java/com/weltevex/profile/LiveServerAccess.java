/*
 * readableNow finds the user's entity, walks its enabled group memberships transitively, then
 * collects the connection ids holding READ for any of them. wrap puts that rule in front of a
 * connection Directory, so get, getAll and getIdentifiers return only what readableNow currently
 * allows. isAdmin is a separate check on the ADMINISTER system permission. Each guarded directory
 * call therefore opens a database connection and runs one query per entity in the walk, plus two
 * more.
 */
package com.weltevex.profile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.net.auth.DelegatingDirectory;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.permission.SystemPermission;

/**
 * The live access rule for reading servers.
 *
 * Visibility is decided from the connection permission rows in the database,
 * read again on every call rather than taken from the permissions loaded at
 * login.
 */
final class LiveServerAccess {

    private LiveServerAccess() {}

    /**
     * A null user counts as not an admin.
     */
    static boolean isAdmin(User user) throws GuacamoleException {
        return user != null
                && user.getEffectivePermissions().getSystemPermissions()
                        .hasPermission(SystemPermission.Type.ADMINISTER);
    }

    /**
     * The connections carrying READ for the user or for an enabled group it
     * belongs to, nested groups included, read fresh from the database each time.
     */
    static Set<String> readableNow(String username) throws GuacamoleException {
        // The connection comes from MfaResource.connectDatabase and is closed by
        // try-with-resources, along with every statement and result set.
        try (Connection connection = MfaResource.connectDatabase()) {

            Long userId = null;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT entity_id FROM guacamole_entity"
                            + " WHERE type = 'USER' AND name = ?")) {
                statement.setString(1, username);
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next())
                        userId = rows.getLong(1);
                }
            }

            // An unknown name gets an empty set rather than an error.
            if (userId == null)
                return Collections.emptySet();

            // The user, and every group that contains the user directly or via a
            // group it is nested inside.
            Set<Long> reachable = new HashSet<>();
            reachable.add(userId);
            Deque<Long> pending = new ArrayDeque<>();
            pending.add(userId);

            // Breadth-first walk reusing one prepared statement, rebound for each entity polled;
            // disabled groups are skipped, and so are groups reachable only through them.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT ug.entity_id FROM guacamole_user_group_member m"
                            + " JOIN guacamole_user_group ug"
                            + " ON ug.user_group_id = m.user_group_id"
                            + " WHERE m.member_entity_id = ?"
                            + " AND ug.disabled = 0")) {

                while (!pending.isEmpty()) {
                    statement.setLong(1, pending.poll());
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            long group = rows.getLong(1);
                            // add returns false for an entity already seen, so cycles in group
                            // nesting end the walk instead of looping forever.
                            if (reachable.add(group))
                                pending.add(group);
                        }
                    }
                }
            }

            StringBuilder params = new StringBuilder();
            // reachable always holds at least the user, so the IN list is never empty; three
            // entities give "?,?,?".
            for (int i = 0; i < reachable.size(); i++)
                params.append(i == 0 ? "?" : ",?");

            Set<String> connections = new HashSet<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT DISTINCT connection_id FROM guacamole_connection_permission"
                            + " WHERE permission = 'READ' AND entity_id IN (" + params + ")")) {

                int column = 1;
                // Binds in the set's iteration order; the order doesn't matter, only that the
                // count matches the placeholders.
                for (long entity : reachable)
                    statement.setLong(column++, entity);

                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next())
                        connections.add(Long.toString(rows.getLong(1)));
                }
            }

            return connections;

        } catch (SQLException e) {
            // SQL failures surface as a server error, so a guarded directory call fails instead of
            // returning connections.
            throw new GuacamoleServerException("Couldn't check server access.", e);
        }
    }

    /**
     * Stops a directory from handing out any connection the user can no longer
     * read: such connections are left out of the lists and answer as though
     * they don't exist.
     */
    static Directory<org.apache.guacamole.net.auth.Connection> wrap(
            Directory<org.apache.guacamole.net.auth.Connection> base, String username) {

        return new DelegatingDirectory<org.apache.guacamole.net.auth.Connection>(base) {

            @Override
            public org.apache.guacamole.net.auth.Connection get(String identifier)
                    throws GuacamoleException {
                org.apache.guacamole.net.auth.Connection connection = super.get(identifier);
                // The base lookup runs first; an existing connection is then hidden unless its
                // identifier is in the fresh readable set, so revoked access looks like absence.
                return connection != null && readableNow(username).contains(identifier) ? connection : null;
            }

            @Override
            public Collection<org.apache.guacamole.net.auth.Connection> getAll(
                    Collection<String> identifiers) throws GuacamoleException {

                Set<String> readable = readableNow(username);
                List<String> allowed = new ArrayList<>();
                for (String identifier : identifiers) {
                    if (readable.contains(identifier))
                        allowed.add(identifier);
                }
                // Identifiers are filtered before delegating, and an all-denied request returns an
                // empty list without touching the base directory.
                return allowed.isEmpty() ? Collections.<org.apache.guacamole.net.auth.Connection>emptyList()
                        : super.getAll(allowed);
            }

            @Override
            public Set<String> getIdentifiers() throws GuacamoleException {
                // Copied so that retainAll trims a new set instead of the one the base directory
                // returned.
                Set<String> identifiers = new HashSet<>(super.getIdentifiers());
                identifiers.retainAll(readableNow(username));
                return identifiers;
            }
        };
    }
}
