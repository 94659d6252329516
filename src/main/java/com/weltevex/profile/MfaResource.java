/*
 * Clears a user's TOTP enrollment by deleting its secret and confirmed attributes directly from
 * the Guacamole MySQL or MariaDB tables, through two JSON POST endpoints. resetSelf proves who the
 * caller is with the stored password hash and a live authenticator code. It runs under a
 * per-account lock in LOCKS, and its failures are counted in FAILURES, so five failures in a row
 * block the account until fifteen minutes pass after the last one. resetUser lets a holder of the
 * system ADMINISTER permission give another user a random, expired password and clear their
 * attributes in one transaction. Both open a fresh JDBC connection through connect and
 * connectDatabase, and connectDatabase, userId and checkPassword are also called from
 * PasswordChangeRetry.
 */
package com.weltevex.profile;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.permission.SystemPermission;

/**
 * Self-service "I lost my two-factor code" reset, and an admin reset for other
 * users. The self-service reset checks the account password and a current
 * code; the admin reset sets a temporary, expired password. Both then delete
 * the user's TOTP secret and confirmation attribute in the MySQL database, so
 * the account enrolls a fresh authenticator. Failed self-service attempts are
 * limited per account.
 */
public class MfaResource {

    /**
     * removeKey deletes exactly these two attribute names, and resetSelf reads them, so a secret
     * stored under any other name survives a reset.
     */
    public static final String TOTP_SECRET = "guac-totp-key-secret";
    public static final String TOTP_CONFIRMED = "guac-totp-key-confirmed";

    /**
     * A self-service attempt is refused while the failure count is at least MAX_FAILURES and the
     * last failure is less than LOCK_MS (900,000 ms) old.
     */
    private static final int MAX_FAILURES = 5;
    private static final long LOCK_MS = 15 * 60 * 1000L;

    /** Failed attempts per provider and account, and the time of the last one. */
    private static final Map<String, long[]> FAILURES = new ConcurrentHashMap<>();
    /** One lock per account key, so that account's attempts are checked and counted one at a time. */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    /**
     * The signed-in session: self() supplies the caller, and getAuthenticationProvider supplies
     * both the account-key prefix and the provider check in connect.
     */
    private final UserContext userContext;

    public MfaResource(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Resolves the caller, then under the account lock checks the lockout, validates input, and
     * loads the password and TOTP state. Only when both the password and the code pass does it
     * delete the attributes and clear the failure record.
     */
    @POST
    @Path("reset")
    @Consumes("application/json")
    @Produces("application/json")
    public Result resetSelf(SelfReset request) throws GuacamoleException {
        String username = userContext.self() == null ? null : userContext.self().getIdentifier();
        if (username == null)
            throw new GuacamoleSecurityException("Not signed in.");

        // The provider id plus the lowercased username, so "User1" signed in through mysql becomes
        // "mysql/user1", and case variants of one login share one counter and one lock.
        String accountKey = userContext.getAuthenticationProvider().getIdentifier()
                + "/" + username.toLowerCase(java.util.Locale.ROOT);
        // Holding the account's lock across the read, the check and the update keeps two
        // concurrent attempts from both reading a count of 4 and both getting through.
        synchronized (LOCKS.computeIfAbsent(accountKey, key -> new Object())) {
            long[] failure = FAILURES.get(accountKey);
            long now = System.currentTimeMillis();
            // With five failures, the last at time t, an attempt at t + 14 minutes is refused
            // here, while one at t + 15 minutes passes this check.
            if (failure != null && failure[0] >= MAX_FAILURES && now - failure[1] < LOCK_MS)
                throw new GuacamoleSecurityException("Too many wrong attempts. Try again in 15 minutes.");

            // A null request or null field becomes an empty string, so one emptiness check covers
            // both cases. All whitespace is removed from the code, so "123 456" becomes "123456".
            String password = request == null || request.password == null ? "" : request.password;
            String code = request == null || request.code == null ? "" : request.code.replaceAll("\\s", "");
            if (password.isEmpty() || code.isEmpty())
                throw new GuacamoleClientException("Enter your password and a code from your authenticator app.");

            // connect throws a server error before any query when the provider isn't "mysql".
            try (Connection connection = connect()) {
                Long userId = userId(connection, username);
                // An unknown user is rejected here without touching the failure count.
                if (userId == null)
                    throw new GuacamoleSecurityException("This account can't be reset here.");

                // The password and both attributes are all read before deciding. codeOk also needs
                // the confirmed attribute to be exactly "true".
                boolean passwordOk = checkPassword(connection, userId, password);
                String secret = attribute(connection, userId, TOTP_SECRET);
                boolean confirmed = "true".equals(attribute(connection, userId, TOTP_CONFIRMED));
                boolean codeOk = secret != null && confirmed && checkCode(secret, code);

                if (!passwordOk || !codeOk) {
                    // A streak whose last failure is LOCK_MS or more in the past restarts at zero,
                    // so a wrong attempt 20 minutes after the fifth counts as 1, not 6.
                    if (failure == null || now - failure[1] >= LOCK_MS)
                        failure = new long[] { 0, now };
                    failure[0]++;
                    failure[1] = now;
                    FAILURES.put(accountKey, failure);
                    // The failure was already recorded above, so attempts on an account without a
                    // confirmed secret also move toward the lockout; only the message differs.
                    if (secret == null || !confirmed)
                        throw new GuacamoleClientException("Two-factor sign-in isn't set up on this account yet.");
                    throw new GuacamoleSecurityException("The password or the code is wrong.");
                }

                // Success clears the streak before the attributes are deleted.
                FAILURES.remove(accountKey);
                removeKey(connection, userId);
                return new Result(true, "Two-factor sign-in was reset.");
            } catch (SQLException ex) {
                throw new GuacamoleServerException("The reset couldn't be saved.", ex);
            }
        }
    }

    /**
     * Requires the caller's system ADMINISTER permission. It refuses the caller's own name, so
     * admins reset themselves through resetSelf with its password and code check. The name must be
     * found both in the user directory and as a database row.
     */
    @POST
    @Path("reset-user")
    @Consumes("application/json")
    @Produces("application/json")
    public Result resetUser(UserReset request) throws GuacamoleException {
        User admin = userContext.self();
        if (admin == null
                || !admin.getEffectivePermissions().getSystemPermissions()
                        .hasPermission(SystemPermission.Type.ADMINISTER))
            throw new GuacamoleSecurityException("Only admins can reset another person's two-factor sign-in.");

        // The comparison with the admin's identifier below is exact and case-sensitive, on the
        // trimmed name.
        String username = request == null || request.username == null ? "" : request.username.trim();
        if (username.isEmpty())
            throw new GuacamoleClientException("No user given.");
        if (username.equals(admin.getIdentifier()))
            throw new GuacamoleClientException("Reset your own two-factor sign-in from My profile.");
        if (userContext.getUserDirectory().get(username) == null)
            throw new GuacamoleClientException("No such user.");

        // Generated before connecting, so the same value is hashed into the row and returned to
        // the admin.
        String temporaryPassword = temporaryPassword();

        try (Connection connection = connect()) {
            Long userId = userId(connection, username);
            if (userId == null)
                throw new GuacamoleClientException("No such user.");
            // Set a temporary, expired password and remove the TOTP secret
            // in one transaction, so the person sets their own password
            // and re-enrolls TOTP at the next sign-in.
            boolean autoCommit = connection.getAutoCommit();
            // The original autocommit mode was saved just above, so the finally block restores it
            // after either a commit or a rollback.
            connection.setAutoCommit(false);
            try {
                setOneTimePassword(connection, userId, temporaryPassword);
                removeKey(connection, userId);
                connection.commit();
            } catch (SQLException ex) {
                // The rollback undoes the password change if removeKey fails. The rethrown
                // SQLException reaches the outer catch and becomes a server error.
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
            Result result = new Result(true, "Two-factor sign-in was reset for " + username + ".");
            // Only this path fills temporaryPassword; resetSelf leaves it null.
            result.temporaryPassword = temporaryPassword;
            return result;
        } catch (SQLException ex) {
            throw new GuacamoleServerException("The reset couldn't be saved.", ex);
        }
    }

    /** The Guacamole MySQL database, or a server error for any other provider. */
    private Connection connect() throws GuacamoleException, SQLException {
        // Any provider identifier other than exactly "mysql" stops both endpoints before a
        // connection is opened.
        String provider = userContext.getAuthenticationProvider().getIdentifier();
        if (!"mysql".equals(provider))
            throw new GuacamoleServerException("Two-factor reset needs the MySQL / MariaDB database.");
        return connectDatabase();
    }

    /** Open a JDBC connection to the Guacamole database from the Guacamole configuration. */
    static java.sql.Connection connectDatabase() throws GuacamoleException, SQLException {
        org.apache.guacamole.environment.Environment environment =
                org.apache.guacamole.environment.LocalEnvironment.getInstance();

        String hostname = environment.getProperty(prop("mysql-hostname"), "localhost");
        String port = environment.getProperty(prop("mysql-port"), "3306");
        String database = environment.getRequiredProperty(prop("mysql-database"));
        String login = environment.getRequiredProperty(prop("mysql-username"));
        String password = environment.getRequiredProperty(prop("mysql-password"));
        String driverName = environment.getProperty(prop("mysql-driver"), "mysql");

        String driverClass;
        String url;
        // "mariadb" in any letter case selects the MariaDB driver, and every other value selects
        // MySQL Connector/J.
        if ("mariadb".equalsIgnoreCase(driverName)) {
            driverClass = "org.mariadb.jdbc.Driver";
            url = "jdbc:mariadb://" + hostname + ":" + port + "/" + database;
        } else {
            driverClass = "com.mysql.cj.jdbc.Driver";
            url = "jdbc:mysql://" + hostname + ":" + port + "/" + database;
        }

        java.sql.Driver driver;
        try {
            // The driver class is looked up through this class's own class loader and instantiated
            // directly, rather than found through DriverManager's registered drivers.
            driver = (java.sql.Driver) Class.forName(driverClass, true, MfaResource.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new GuacamoleServerException("The database driver isn't available.", ex);
        }

        java.util.Properties properties = new java.util.Properties();
        properties.setProperty("user", login);
        properties.setProperty("password", password);

        java.sql.Connection connection = driver.connect(url, properties);
        // Driver.connect returns null when the driver doesn't accept the URL, so this check turns
        // that case into an error.
        if (connection == null)
            throw new GuacamoleServerException("The database driver refused the connection URL.");
        return connection;
    }

    /**
     * Wraps a plain property name so environment lookups can use it; the anonymous class supplies
     * nothing but the name.
     */
    private static org.apache.guacamole.properties.StringGuacamoleProperty prop(final String name) {
        return new org.apache.guacamole.properties.StringGuacamoleProperty() {
            public String getName() {
                return name;
            }
        };
    }

    /** The guacamole_user.user_id for a username, or null. */
    static Long userId(Connection connection, String username) throws SQLException {
        // Matches the entity name with type 'USER', so entities of other types with the same name
        // are ignored. Only the first row is read, and no row gives null.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT u.user_id FROM guacamole_user u"
                        + " JOIN guacamole_entity e ON e.entity_id = u.entity_id"
                        + " WHERE e.type = 'USER' AND e.name = ?")) {
            statement.setString(1, username);
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? results.getLong(1) : null;
            }
        }
    }

    private static String attribute(Connection connection, long userId, String name)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT attribute_value FROM guacamole_user_attribute"
                        + " WHERE user_id = ? AND attribute_name = ?")) {
            statement.setLong(1, userId);
            statement.setString(2, name);
            try (ResultSet results = statement.executeQuery()) {
                // Null is returned when no row exists, and also when the stored value is null.
                return results.next() ? results.getString(1) : null;
            }
        }
    }

    /**
     * Deletes both attributes in one statement. Deleting zero rows isn't an error, so resetting an
     * account without TOTP still succeeds.
     */
    private static void removeKey(Connection connection, long userId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM guacamole_user_attribute"
                        + " WHERE user_id = ? AND attribute_name IN (?, ?)")) {
            statement.setLong(1, userId);
            statement.setString(2, TOTP_SECRET);
            statement.setString(3, TOTP_CONFIRMED);
            statement.executeUpdate();
        }
    }

    /**
     * Generate a one-time password: 16 unreserved alphanumeric chars broken
     * into 4-char groups so it's easy to read out loud.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String TEMP_ALPHABET =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"; // no I/O / l/1 / 0 confusions
    /**
     * Each character is drawn uniformly from TEMP_ALPHABET, giving a 19-character result such as
     * "abcd-EFGH-2345-jkmn". The hyphens are part of the password that setOneTimePassword hashes.
     */
    static String temporaryPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // A hyphen goes before indices 4, 8 and 12, giving four groups of four.
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(TEMP_ALPHABET.charAt(RANDOM.nextInt(TEMP_ALPHABET.length())));
        }
        return sb.toString();
    }

    /**
     * Store a salted hash of {@code password} on the user row and set
     * {@code expired = 1} so Guacamole's own flow asks for a fresh password
     * at the next login. Uses SHA-256(password + hex(salt)), the scheme
     * {@link #checkPassword} checks against.
     */
    private static void setOneTimePassword(Connection connection, long userId, String password)
            throws SQLException {
        // The 32 salt bytes become 64 uppercase hex characters, so password "pw" is hashed as "pw"
        // followed by those 64 characters. This matches what checkPassword computes.
        byte[] salt = new byte[32];
        RANDOM.nextBytes(salt);
        byte[] hash;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            String combined = password + hex(salt);
            hash = sha256.digest(combined.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException ex) {
            // Wrapping the error as an SQLException sends it through resetUser's rollback path.
            throw new SQLException("SHA-256 isn't available", ex);
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE guacamole_user"
                        + " SET password_hash = ?, password_salt = ?,"
                        + " password_date = NOW(), expired = 1"
                        + " WHERE user_id = ?")) {
            statement.setBytes(1, hash);
            statement.setBytes(2, salt);
            statement.setLong(3, userId);
            // Any count other than exactly one updated row aborts, which rolls back the
            // transaction in resetUser.
            if (statement.executeUpdate() != 1)
                throw new SQLException("user row not updated");
        }
    }

    /**
     * The account's current password, checked against the stored hash of an
     * enabled user: SHA-256 over the password plus the hex salt, or over the
     * plain password when no salt is stored.
     */
    static boolean checkPassword(Connection connection, long userId, String password)
            throws SQLException {
        // Because of the disabled = 0 filter, a disabled account, a missing row or a null hash all
        // give false.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT password_hash, password_salt FROM guacamole_user"
                        + " WHERE user_id = ? AND disabled = 0")) {
            statement.setLong(1, userId);
            try (ResultSet results = statement.executeQuery()) {
                if (!results.next())
                    return false;
                byte[] hash = results.getBytes(1);
                byte[] salt = results.getBytes(2);
                if (hash == null)
                    return false;

                StringBuilder salted = new StringBuilder(password);
                // Without a stored salt, the plain password is hashed on its own.
                if (salt != null)
                    salted.append(hex(salt));
                java.security.MessageDigest digest =
                        java.security.MessageDigest.getInstance("SHA-256");
                byte[] computed = digest.digest(
                        salted.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // MessageDigest.isEqual's running time doesn't depend on where the two digests
                // first differ.
                return java.security.MessageDigest.isEqual(computed, hash);
            } catch (java.security.NoSuchAlgorithmException ex) {
                return false;
            }
        }
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes shown unsigned: 0x0A gives "0A" and
     * (byte) -1 gives "FF".
     */
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** Is the code one the account's authenticator shows within one period of now? */
    private static boolean checkCode(String secret, String code) throws GuacamoleException {
        org.apache.guacamole.environment.Environment environment =
                org.apache.guacamole.environment.LocalEnvironment.getInstance();
        // totp-mode, totp-digits and totp-period default to sha1, 6 and 30. Any mode other than
        // sha256 or sha512 falls back to HmacSHA1.
        String mode = environment.getProperty(prop("totp-mode"), "sha1").toLowerCase(java.util.Locale.ROOT);
        int digits = Integer.parseInt(environment.getProperty(prop("totp-digits"), "6"));
        int period = Integer.parseInt(environment.getProperty(prop("totp-period"), "30"));

        // The code must be exactly the configured number of digits, so "12345" fails when six
        // digits are configured.
        if (!code.matches("\\d{" + digits + "}"))
            return false;

        String algorithm = "sha256".equals(mode) ? "HmacSHA256"
                : "sha512".equals(mode) ? "HmacSHA512" : "HmacSHA1";

        byte[] key = base32(secret);
        // A secret with any character outside the base32 alphabet decodes to an empty key and is
        // rejected.
        if (key.length == 0)
            return false;
        // At 1,000,000 seconds with a 30-second period, the counter is 33,333, and steps 33,332 to
        // 33,334 are tried, accepting the previous, current and next code. Using |= runs all three
        // comparisons instead of stopping at the first match.
        long counter = (System.currentTimeMillis() / 1000) / period;

        boolean ok = false;
        for (long step = counter - 1; step <= counter + 1; step++)
            ok |= MessageDigest.isEqual(
                    totp(algorithm, key, step, digits).getBytes(java.nio.charset.StandardCharsets.US_ASCII),
                    code.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        return ok;
    }

    private static String totp(String algorithm, byte[] key, long counter, int digits) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
            mac.init(new javax.crypto.spec.SecretKeySpec(key, algorithm));

            byte[] message = new byte[8];
            // Writes the counter big-endian into eight bytes, so counter 1 becomes seven zero
            // bytes followed by 0x01.
            for (int i = 7; i >= 0; i--) {
                message[i] = (byte) (counter & 0xFF);
                counter >>= 8;
            }

            byte[] hash = mac.doFinal(message);
            // The offset comes from the low four bits of the last HMAC byte (0 to 15), so offset +
            // 3 is at most 18 and stays inside any digest of 20 or more bytes. Masking the top bit
            // with 0x7F keeps binary nonnegative.
            int offset = hash[hash.length - 1] & 0xF;
            int binary = ((hash[offset] & 0x7F) << 24)
                    | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8)
                    | (hash[offset + 3] & 0xFF);

            // The modulus is 10 to the power of digits: with six digits, 1,234,567,890 gives
            // "567890", and 12,345 is padded to "012345".
            int modulus = 1;
            for (int i = 0; i < digits; i++)
                modulus *= 10;
            String otp = Integer.toString(binary % modulus);
            while (otp.length() < digits)
                otp = "0" + otp;
            return otp;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Strips whitespace, '=' and '-' and uppercases the rest. Each character adds five bits, a
     * byte is emitted whenever eight bits collect, and leftover bits are dropped: 16 characters
     * give 10 bytes, and 26 characters give 16 bytes with 2 bits dropped.
     */
    private static byte[] base32(String secret) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = secret.replaceAll("[\\s=-]", "").toUpperCase(java.util.Locale.ROOT);
        byte[] out = new byte[clean.length() * 5 / 8];

        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : clean.toCharArray()) {
            int value = alphabet.indexOf(c);
            if (value < 0)
                return new byte[0];
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out[index++] = (byte) ((buffer >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return out;
    }

    /**
     * The JSON response of both endpoints; its public fields are what gets serialized.
     */
    public static class Result {
        public boolean reset;
        public String message;
        /** Set by the admin reset path so the admin can hand it over. */
        public String temporaryPassword;

        Result(boolean reset, String message) {
            this.reset = reset;
            this.message = message;
        }
    }

    /**
     * JSON body of the self-service reset; null fields are treated as empty and rejected.
     */
    public static class SelfReset {
        public String password;
        public String code;
    }

    /**
     * JSON body of the admin reset; the name is trimmed before use.
     */
    public static class UserReset {
        public String username;
    }

}
