/*
 * STAND-IN for Apache Guacamole's MySQL authentication extension (guacamole-auth-jdbc-mysql),
 * which no package registry serves: the user context of a signed-in user, over the Guacamole tables.
 */
package guacamole.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.AbstractActiveConnection;
import org.apache.guacamole.net.auth.AbstractUserContext;
import org.apache.guacamole.net.auth.ActiveConnection;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.Identifiable;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserGroup;
import org.apache.guacamole.net.auth.credentials.UserCredentials;
import org.apache.guacamole.net.auth.simple.SimpleDirectory;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

/**
 * Serves user, group, connection and active-session directories straight from the Guacamole MySQL
 * tables, with no permission check on any read or write, unlike the real JDBC extension, which
 * limits each directory and each change to what the signed-in user's permissions allow.
 */
final class MysqlUserContext extends AbstractUserContext {

    private final AuthenticationProvider provider;
    private final String username;

    MysqlUserContext(AuthenticationProvider provider, String username) {
        this.provider = provider;
        this.username = username;
    }

    @Override
    public User self() {
        try {
            return MysqlObjects.User.load(username);
        } catch (GuacamoleException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AuthenticationProvider getAuthenticationProvider() {
        return provider;
    }

    /** The common part of the directories: lookups by identifier; no removal. */
    private abstract static class TableDirectory<T extends Identifiable> implements Directory<T> {

        private final String identifiers;

        TableDirectory(String identifiers) {
            this.identifiers = identifiers;
        }

        @Override
        public Collection<T> getAll(Collection<String> wanted) throws GuacamoleException {
            Collection<T> objects = new ArrayList<>();
            for (String identifier : wanted) {
                T object = get(identifier);
                if (object != null)
                    objects.add(object);
            }
            return objects;
        }

        @Override
        public Set<String> getIdentifiers() throws GuacamoleException {
            return new LinkedHashSet<>(Database.strings(identifiers));
        }

        @Override
        public void remove(String identifier) throws GuacamoleException {
            // Removal always fails in this stub, whereas the real JDBC directories delete the
            // user, group or connection.
            throw new GuacamoleClientException("The stand-in Guacamole removes nothing.");
        }
    }

    private static long entity(String name, String type) throws GuacamoleException {
        Database.update("INSERT INTO guacamole_entity (name, type) VALUES (?, ?)", name, type);
        return Long.parseLong(Database.strings("SELECT entity_id FROM guacamole_entity WHERE name = ? AND type = ?",
                name, type).get(0));
    }

    private static void saveAttributes(long userId, Map<String, String> attributes) throws GuacamoleException {
        Database.update("DELETE FROM guacamole_user_attribute WHERE user_id = ?", userId);
        if (attributes != null)
            for (Map.Entry<String, String> attribute : attributes.entrySet())
                if (attribute.getValue() != null)
                    Database.update("INSERT INTO guacamole_user_attribute (user_id, attribute_name, attribute_value)"
                            + " VALUES (?, ?, ?)", userId, attribute.getKey(), attribute.getValue());
    }

    @Override
    public Directory<User> getUserDirectory() {
        return new TableDirectory<User>("SELECT name FROM guacamole_entity WHERE type = 'USER' ORDER BY name") {

            @Override
            public User get(String identifier) throws GuacamoleException {
                return MysqlObjects.User.load(identifier);
            }

            @Override
            public void add(User user) throws GuacamoleException {
                if (user.getIdentifier() == null || user.getIdentifier().isEmpty())
                    throw new GuacamoleClientException("The username must not be blank.");
                long entityId = entity(user.getIdentifier(), "USER");
                Database.update("INSERT INTO guacamole_user (entity_id, password_hash, password_date, disabled)"
                        + " VALUES (?, '', NOW(), ?)", entityId, user.isDisabled());
                long userId = ((MysqlObjects.User) get(user.getIdentifier())).userId;
                Database.setPassword(userId, user.getPassword() == null ? UUID.randomUUID().toString() : user.getPassword());
                saveAttributes(userId, user.getAttributes());
            }

            @Override
            public void update(User user) throws GuacamoleException {
                MysqlObjects.User stored = MysqlObjects.User.load(user.getIdentifier());
                if (stored == null)
                    throw new GuacamoleClientException("No such user.");
                saveAttributes(stored.userId, user.getAttributes());
                if (user.getPassword() != null)
                    Database.setPassword(stored.userId, user.getPassword());
                Database.update("UPDATE guacamole_user SET disabled = ? WHERE user_id = ?", user.isDisabled(), stored.userId);
            }
        };
    }

    @Override
    public Directory<UserGroup> getUserGroupDirectory() {
        return new TableDirectory<UserGroup>("SELECT name FROM guacamole_entity WHERE type = 'USER_GROUP' ORDER BY name") {

            @Override
            public UserGroup get(String identifier) throws GuacamoleException {
                return MysqlObjects.Group.load(identifier);
            }

            @Override
            public void add(UserGroup group) throws GuacamoleException {
                if (group.getIdentifier() == null || group.getIdentifier().isEmpty())
                    throw new GuacamoleClientException("The group name must not be blank.");
                Database.update("INSERT INTO guacamole_user_group (entity_id, disabled) VALUES (?, ?)",
                        entity(group.getIdentifier(), "USER_GROUP"), group.isDisabled());
            }

            @Override
            public void update(UserGroup group) throws GuacamoleException {
                Database.update("UPDATE guacamole_user_group g JOIN guacamole_entity e ON e.entity_id = g.entity_id"
                        + " SET g.disabled = ? WHERE e.type = 'USER_GROUP' AND e.name = ?",
                        group.isDisabled(), group.getIdentifier());
            }
        };
    }

    /** Every connection; which of them a user may see is not this directory's business. */
    @Override
    public Directory<Connection> getConnectionDirectory() {
        return new TableDirectory<Connection>("SELECT connection_id FROM guacamole_connection ORDER BY connection_id") {

            @Override
            public Connection get(String identifier) throws GuacamoleException {
                return MysqlObjects.Connection.load(identifier);
            }

            @Override
            public void add(Connection connection) throws GuacamoleException {
                GuacamoleConfiguration configuration = connection.getConfiguration();
                // Only the name, protocol and parameters are stored here, while the real extension
                // also keeps a connection's parent group and attributes.
                Database.update("INSERT INTO guacamole_connection (connection_name, protocol) VALUES (?, ?)",
                        connection.getName(), configuration.getProtocol());
                connection.setIdentifier(Database.strings("SELECT MAX(connection_id) FROM guacamole_connection").get(0));
                saveParameters(connection.getIdentifier(), configuration);
            }

            @Override
            public void update(Connection connection) throws GuacamoleException {
                GuacamoleConfiguration configuration = connection.getConfiguration();
                if (Database.update("UPDATE guacamole_connection SET connection_name = ?, protocol = ?"
                        + " WHERE connection_id = ?", connection.getName(), configuration.getProtocol(),
                        connection.getIdentifier()) == 0)
                    throw new GuacamoleClientException("No such connection.");
                saveParameters(connection.getIdentifier(), configuration);
            }

            private void saveParameters(String identifier, GuacamoleConfiguration configuration)
                    throws GuacamoleException {
                Database.update("DELETE FROM guacamole_connection_parameter WHERE connection_id = ?", identifier);
                for (Map.Entry<String, String> parameter : configuration.getParameters().entrySet())
                    Database.update("INSERT INTO guacamole_connection_parameter (connection_id, parameter_name,"
                            + " parameter_value) VALUES (?, ?, ?)", identifier, parameter.getKey(), parameter.getValue());
            }
        };
    }

    /** The open sessions: history rows that have not ended. */
    @Override
    public Directory<ActiveConnection> getActiveConnectionDirectory() throws GuacamoleException {
        Collection<ActiveConnection> active = new ArrayList<>();
        for (Object[] row : Database.rows("SELECT history_id, connection_id, username, remote_host, start_date"
                + " FROM guacamole_connection_history WHERE end_date IS NULL")) {
            AbstractActiveConnection connection = new AbstractActiveConnection() {
                // This is always null, so no sharing profile ever yields credentials, unlike the
                // real extension, which issues sharing credentials for an active connection the
                // user may share.
                @Override
                public UserCredentials getSharingCredentials(String sharingProfile) {
                    return null;
                }
            };
            connection.setIdentifier(row[0].toString());
            connection.setConnectionIdentifier(row[1] == null ? null : row[1].toString());
            connection.setUsername((String) row[2]);
            connection.setRemoteHost((String) row[3]);
            connection.setStartDate(row[4] instanceof java.util.Date ? (java.util.Date) row[4] : null);
            active.add(connection);
        }
        return new SimpleDirectory<>(active);
    }
}
