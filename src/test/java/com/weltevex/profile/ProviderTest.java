package com.weltevex.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.guacamole.form.Form;
import org.apache.guacamole.net.auth.AbstractAuthenticationProvider;
import org.apache.guacamole.net.auth.AbstractUserContext;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.credentials.GuacamoleInvalidCredentialsException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import guacamole.standin.MysqlAuthenticationProvider;

/** Loading and decoration, the sign-in retry, the profile forms. */
class ProviderTest {

    @BeforeEach
    void reset() throws Exception {
        Host.reset();
    }

    @Test
    void decoratesDatabaseContextsAndPassesOthersThrough() throws Exception {
        UserContext context = Host.signIn("guacadmin", "guacadmin");
        assertTrue(context instanceof ProfileUserContext);
        assertTrue(context.getResource() instanceof ExtensionResource);
        assertEquals("127.0.0.1", ((ProfileUserContext) context).remoteAddress());

        AuthenticationProvider ldap = new AbstractAuthenticationProvider() {
            @Override
            public String getIdentifier() {
                return "ldap";
            }
        };
        UserContext other = new AbstractUserContext() {
            @Override
            public User self() {
                return null;
            }

            @Override
            public AuthenticationProvider getAuthenticationProvider() {
                return ldap;
            }
        };
        assertSame(other, new WelteVexProfileAuthenticationProvider().decorate(other, null,
                Host.credentials("guacadmin", "guacadmin")));
    }

    @Test
    void signInRetryUsesThePasswordAlreadyChanged() throws Exception {
        Host.user("carol@example.com", "new-secret");
        String[] retry = { "new-password", "new-secret", "confirm-new-password", "new-secret" };

        assertThrows(GuacamoleInvalidCredentialsException.class, () -> new MysqlAuthenticationProvider()
                .authenticateUser(Host.credentials("carol@example.com", "old-secret", retry)));
        assertEquals("carol@example.com", Host.signIn("carol@example.com", "old-secret", retry).self().getIdentifier());

        // Without a matching confirmation the old password is refused as usual.
        assertThrows(GuacamoleInvalidCredentialsException.class, () -> Host.signIn("carol@example.com", "old-secret",
                "new-password", "new-secret", "confirm-new-password", "other"));
    }

    @Test
    void profileFormsFollowTheHostsForms() throws Exception {
        UserContext context = Host.signIn("guacadmin", "guacadmin");
        for (List<Form> forms : List.of(new ArrayList<>(context.getUserAttributes()),
                new ArrayList<>(context.getUserPreferenceAttributes()))) {
            assertEquals(2, forms.size());
            assertSame(ProfileUserContext.PROFILE_FORM, forms.get(0));
            assertSame(ProfileUserContext.AVATAR_FORM, forms.get(1));
        }
    }
}
