/*
 * STAND-IN for Apache Guacamole's MySQL authentication extension (guacamole-auth-jdbc-mysql),
 * which no package registry serves: sign-in against the Guacamole tables, identifier "mysql".
 */
package guacamole.standin;

import java.util.Arrays;
import java.util.List;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.AbstractAuthenticatedUser;
import org.apache.guacamole.net.auth.AbstractAuthenticationProvider;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.credentials.CredentialsInfo;
import org.apache.guacamole.net.auth.credentials.GuacamoleInvalidCredentialsException;

public class MysqlAuthenticationProvider extends AbstractAuthenticationProvider {

    @Override
    public String getIdentifier() {
        return "mysql";
    }

    /**
     * An enabled user whose password matches the stored hash. An expired account signs in only
     * with a new password and its confirmation, which then becomes its password.
     */
    @Override
    public AuthenticatedUser authenticateUser(final Credentials credentials) throws GuacamoleException {
        String username = credentials.getUsername();
        String password = credentials.getPassword();
        List<Object[]> rows = Database.rows("SELECT u.user_id, u.password_hash, u.password_salt, u.expired"
                + " FROM guacamole_user u JOIN guacamole_entity e ON e.entity_id = u.entity_id"
                + " WHERE e.type = 'USER' AND e.name = ? AND u.disabled = 0", username);
        // Only the enabled flag and the password are checked here, unlike the real extension,
        // which also refuses an account outside its valid-from and valid-until dates or its access
        // window.
        if (username == null || password == null || rows.isEmpty())
            throw new GuacamoleInvalidCredentialsException("Invalid login.", CredentialsInfo.USERNAME_PASSWORD);

        Object[] user = rows.get(0);
        byte[] salt = user[2] == null ? new byte[0] : (byte[]) user[2];
        if (!Arrays.equals(Database.hash(password, salt), (byte[]) user[1]))
            throw new GuacamoleInvalidCredentialsException("Invalid login.", CredentialsInfo.USERNAME_PASSWORD);

        if (Boolean.TRUE.equals(user[3]) || Integer.valueOf(1).equals(user[3])) {
            // Any non-empty new password that matches its confirmation is stored here, while the
            // real extension first checks it against its password policy.
            String newPassword = credentials.getParameter("new-password");
            if (newPassword == null || newPassword.isEmpty()
                    || !newPassword.equals(credentials.getParameter("confirm-new-password")))
                throw new GuacamoleInvalidCredentialsException("Your password has expired; choose a new one.",
                        CredentialsInfo.USERNAME_PASSWORD);
            Database.setPassword(((Number) user[0]).longValue(), newPassword);
        }

        final AuthenticationProvider provider = this;
        AbstractAuthenticatedUser authenticated = new AbstractAuthenticatedUser() {

            @Override
            public AuthenticationProvider getAuthenticationProvider() {
                return provider;
            }

            @Override
            public Credentials getCredentials() {
                return credentials;
            }
        };
        authenticated.setIdentifier(username);
        return authenticated;
    }

    @Override
    public UserContext getUserContext(AuthenticatedUser authenticatedUser) {
        if (authenticatedUser.getAuthenticationProvider() != this)
            return null;
        return new MysqlUserContext(this, authenticatedUser.getIdentifier());
    }
}
