/*
 * STAND-IN for Apache Guacamole's MySQL authentication extension (guacamole-auth-jdbc-mysql),
 * which no package registry serves. Written from this extension's callers and guacamole-ext's
 * interfaces, for tests and for trying the extension out; not part of the extension.
 */
package guacamole.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.environment.Environment;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.properties.StringGuacamoleProperty;

/** The Guacamole database named by guacamole.properties (mysql-*), one connection a statement. */
final class Database {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Database() {}

    private static String property(Environment environment, final String name, String fallback)
            throws GuacamoleException {
        return environment.getProperty(new StringGuacamoleProperty() {
            public String getName() { return name; }
        }, fallback);
    }

    /** The MariaDB driver speaks to MySQL as well, so the stand-in always uses it. */
    static Connection connect() throws GuacamoleException, SQLException {
        Environment environment = LocalEnvironment.getInstance();
        Properties login = new Properties();
        login.setProperty("user", property(environment, "mysql-username", null));
        login.setProperty("password", property(environment, "mysql-password", null));
        return new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://"
                + property(environment, "mysql-hostname", "localhost") + ":"
                + property(environment, "mysql-port", "3306") + "/"
                + property(environment, "mysql-database", null), login);
    }

    private static PreparedStatement prepare(Connection db, String sql, Object... args) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            statement.setObject(i + 1, args[i]);
        return statement;
    }

    /** Runs an INSERT, UPDATE or DELETE; a refused change is a client error, as in Guacamole. */
    static int update(String sql, Object... args) throws GuacamoleException {
        try (Connection db = connect(); PreparedStatement statement = prepare(db, sql, args)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            if (e.getSQLState() != null && e.getSQLState().startsWith("23"))
                throw new GuacamoleClientException("The change was refused: " + e.getMessage(), e);
            throw new GuacamoleServerException(e);
        }
    }

    /** Every row of a query, as arrays of column values. */
    static List<Object[]> rows(String sql, Object... args) throws GuacamoleException {
        try (Connection db = connect(); PreparedStatement statement = prepare(db, sql, args);
             ResultSet results = statement.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int columns = results.getMetaData().getColumnCount();
            while (results.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++)
                    row[i] = results.getObject(i + 1);
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new GuacamoleServerException(e);
        }
    }

    /** The first column of every row, as text. */
    static List<String> strings(String sql, Object... args) throws GuacamoleException {
        List<String> values = new ArrayList<>();
        for (Object[] row : rows(sql, args))
            values.add(row[0] == null ? null : row[0].toString());
        return values;
    }

    /** Guacamole's password hash: SHA-256 over the password and the uppercase hex of the salt. */
    static byte[] hash(String password, byte[] salt) {
        StringBuilder salted = new StringBuilder(password);
        for (byte b : salt)
            salted.append(String.format("%02X", b));
        try {
            return MessageDigest.getInstance("SHA-256").digest(salted.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a new password: hash, salt and date, and clears expired. */
    static void setPassword(long userId, String password) throws GuacamoleException {
        byte[] salt = new byte[32];
        RANDOM.nextBytes(salt);
        update("UPDATE guacamole_user SET password_hash = ?, password_salt = ?, password_date = NOW(),"
                + " expired = 0 WHERE user_id = ?", hash(password, salt), salt, userId);
    }
}
