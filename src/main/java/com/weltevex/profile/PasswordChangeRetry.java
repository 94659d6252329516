/*
 * Updates sign-in Credentials in place when a password change was requested and the database
 * already holds the new password. If the user is no longer expired, the supplied password no
 * longer matches and the new one does, the new one replaces it. It reuses MfaResource's
 * connectDatabase, userId and checkPassword, and every error is logged at debug level with the
 * credentials left unchanged.
 */
package com.weltevex.profile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.environment.Environment;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.properties.StringGuacamoleProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a sign-in retry succeed after an expired-password change when the
 * client still sends the old password but the database already has the new one.
 */
final class PasswordChangeRetry {

    private static final Logger logger = LoggerFactory.getLogger(PasswordChangeRetry.class);

    private PasswordChangeRetry() {
    }

    static void apply(Credentials credentials) {
        try {
            String username = credentials.getUsername();
            String suppliedPassword = credentials.getPassword();
            String newPassword = credentials.getParameter("new-password");
            String confirmation = credentials.getParameter("confirm-new-password");

            // Acts only when a change was requested: a nonempty new password equal to its
            // confirmation and different from the supplied one.
            if (username == null || username.isEmpty()
                    || suppliedPassword == null
                    || newPassword == null || newPassword.isEmpty()
                    || !newPassword.equals(confirmation)
                    || newPassword.equals(suppliedPassword))
                return;

            Environment environment = LocalEnvironment.getInstance();
            // Stops when mysql-database isn't configured, because connectDatabase requires that
            // property.
            if (environment.getProperty(new StringGuacamoleProperty() { public String getName() { return "mysql-database"; } }) == null)
                return;

            try (Connection connection = MfaResource.connectDatabase()) {
                Long userId = MfaResource.userId(connection, username);
                // A user still marked expired, or with no row, hasn't had the change saved, so the
                // ordinary expired-password flow handles the sign-in.
                if (userId == null || isExpired(connection, userId))
                    return;
                // If the supplied password still matches, nothing changed, so the credentials stay
                // as they are.
                if (MfaResource.checkPassword(connection, userId, suppliedPassword))
                    return;
                if (!MfaResource.checkPassword(connection, userId, newPassword))
                    return;

                credentials.setPassword(newPassword);
                logger.debug("Password already changed for \"{}\"; continuing sign-in with the new password.", username);
            }
        } catch (GuacamoleException | SQLException | RuntimeException ex) {
            logger.debug("Password change retry skipped.", ex);
        }
    }

    private static boolean isExpired(Connection connection, long userId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT expired FROM guacamole_user WHERE user_id = ?")) {
            statement.setLong(1, userId);
            try (ResultSet results = statement.executeQuery()) {
                // A missing row counts as expired, so apply leaves such users alone.
                return !results.next() || results.getBoolean(1);
            }
        }
    }
}
