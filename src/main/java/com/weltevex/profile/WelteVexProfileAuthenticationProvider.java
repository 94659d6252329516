package com.weltevex.profile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.AbstractAuthenticationProvider;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;

/**
 * Registers the WelteVex profile extension.
 *
 * It decorates the user contexts of the database providers with a
 * ProfileUserContext, and runs the change-password retry on every login
 * attempt.
 */
public class WelteVexProfileAuthenticationProvider extends AbstractAuthenticationProvider {

    /**
     * Only user contexts from these provider identifiers get the profile decoration. Contexts from
     * any other provider pass through unchanged.
     */
    private static final Set<String> DATABASE_PROVIDERS = new HashSet<String>(
            Arrays.asList("mysql", "postgresql", "sqlserver"));

    @Override
    public String getIdentifier() {
        return "weltevex-profile";
    }

    /**
     * A null context, or one with no provider, is returned as is and never wrapped.
     */
    private UserContext wrap(UserContext context, Credentials credentials) {
        if (context == null || context.getAuthenticationProvider() == null) {
            return context;
        }
        if (!DATABASE_PROVIDERS.contains(context.getAuthenticationProvider().getIdentifier())) {
            return context;
        }
        return new ProfileUserContext(context, credentials.getRemoteAddress());
    }

    @Override
    public AuthenticatedUser authenticateUser(Credentials credentials)
            throws GuacamoleException {

        // Leave the login decision to the other providers (no identity
        // returned); this hook only runs the change-password retry.
        if (credentials != null) {
            PasswordChangeRetry.apply(credentials);
        }
        return null;
    }

    @Override
    public UserContext decorate(UserContext context,
            AuthenticatedUser authenticatedUser, Credentials credentials)
            throws GuacamoleException {

        // Only the newest decorated context is passed to wrap, so the profile layer always sits
        // outermost.
        return wrap(context, credentials);
    }

    @Override
    public UserContext redecorate(UserContext context,
            UserContext decorated, AuthenticatedUser authenticatedUser,
            Credentials credentials) throws GuacamoleException {

        // The already decorated context is wrapped, not the original one, so the profile layer
        // stays on top after each redecorate.
        return wrap(decorated, credentials);
    }
}
