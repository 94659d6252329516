/*
 * Wraps another user context to add profile and avatar forms, check profile attributes, require
 * email-shaped identifiers on account creation and block user saves that would alter a stored
 * two-factor secret. When the wrapped provider's identifier is "mysql", users and groups read
 * through the directories are wrapped as audited objects carrying a Who built from the caller's
 * identifier and remote address. Objects handed back to add or update are unwrapped first. For
 * "mysql" the connection directory passes through SshKeyFiles.wrap and, for identified non-admins,
 * LiveServerAccess.wrap. The update guard reads the stored two-factor attributes straight from the
 * database before delegating.
 */
package com.weltevex.profile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.form.Field;
import org.apache.guacamole.form.Form;
import org.apache.guacamole.form.TextField;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.DelegatingDirectory;
import org.apache.guacamole.net.auth.DelegatingUserContext;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.UserGroup;

/**
 * The profile layer over the auditing layer:
 *
 * - two account forms (profile and avatar) added to the user attribute and
 *   user preference forms, with attribute names 'bg-*'.
 * - a guard on user updates that stops saving them from wiping a stored
 *   two-factor sign-in.
 * - email as the account name: at account creation the identifier is
 *   normalized to the address and the email address attribute is forced to
 *   match it.
 */
public class ProfileUserContext extends DelegatingUserContext {

    /**
     * Attribute names for the profile fields; EMAIL is overwritten by add with the normalized
     * identifier whenever the new user carries an attribute map.
     */
    public static final String FIRST_NAME = "bg-first-name";
    public static final String LAST_NAME = "bg-last-name";
    public static final String NICKNAME = "bg-nickname";
    public static final String AVATAR = "bg-avatar";
    public static final String EMAIL = "guac-email-address";

    /** Maximum length of the avatar data URL. */
    public static final int MAX_AVATAR_LENGTH = 4096;

    /**
     * Per-field cap in String.length units for first name, last name and nickname, enforced by
     * validateName.
     */
    public static final int MAX_NAME_LENGTH = 64;

    /**
     * Accepts only a base64 data URL of type png, jpeg or webp with at most two trailing '='
     * characters; "data:image/png;base64,AAAA" matches, while a gif type or any whitespace in the
     * payload does not.
     */
    private static final Pattern AVATAR_PATTERN = Pattern.compile(
            "^data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/]+={0,2}$");

    // Not the full RFC grammar. Hostnames without a dot are refused.
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"
                    + "(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+$");

    /**
     * Java's \p{Cntrl} covers U+0000 to U+001F and U+007F, so a tab or newline anywhere in a name
     * is refused.
     */
    private static final Pattern CONTROL_CHARS = Pattern.compile("[\\p{Cntrl}]");

    /**
     * One shared instance of each form is appended to both the attribute and the preference form
     * lists.
     */
    public static final Form PROFILE_FORM = new Form("weltevex-profile", Arrays.<Field>asList(
            new TextField(FIRST_NAME),
            new TextField(LAST_NAME),
            new TextField(NICKNAME)));

    public static final Form AVATAR_FORM = new Form("weltevex-avatar",
            Collections.<Field>singletonList(new TextField(AVATAR)));

    /**
     * Null when built through the one-argument constructor; copied into every Who this context
     * creates.
     */
    private final String remoteAddress;

    public ProfileUserContext(final UserContext context) {
        this(context, null);
    }

    public ProfileUserContext(final UserContext context, final String remoteAddress) {
        super(context);
        this.remoteAddress = remoteAddress;
    }

    String remoteAddress() {
        return remoteAddress;
    }

    /**
     * A RuntimeException from self() leaves the name null, so the Who still carries the remote
     * address.
     */
    AuditedObjects.Who who() {
        String displayName = null;
        try {
            final User self = self();
            displayName = self == null ? null : self.getIdentifier();
        } catch (final RuntimeException whatever) {
            // Auditing a change must never break the change itself because the
            // self-lookup hiccuped.
        }
        return new AuditedObjects.Who(displayName, remoteAddress);
    }

    /**
     * True only when a provider is present and its identifier is exactly "mysql"; this gates all
     * audit wrapping.
     */
    private static boolean audited(final UserContext context) {
        return context.getAuthenticationProvider() != null
                && "mysql".equals(context.getAuthenticationProvider().getIdentifier());
    }

    /**
     * A null collection passes through unchanged, one Who is built for the whole batch, and null
     * members stay null so positions match the input.
     */
    private Collection<User> wrapUsers(final Collection<User> users) {
        if (users == null || !audited(this))
            return users;
        final AuditedObjects.Who who = who();
        final List<User> wrapped = new ArrayList<User>(users.size());
        for (final User user : users)
            wrapped.add(user == null ? null : new AuditedObjects.AuditedUser(user, who));
        return wrapped;
    }

    @Override
    public Directory<UserGroup> getUserGroupDirectory() throws GuacamoleException {

        final Directory<UserGroup> delegate = super.getUserGroupDirectory();
        if (!audited(this))
            return delegate;

        // The Who is captured once, when the directory is created, so every group read through
        // this directory shares it.
        final AuditedObjects.Who who = who();

        return new DelegatingDirectory<UserGroup>(delegate) {

            @Override
            public UserGroup get(final String identifier) throws GuacamoleException {
                final UserGroup group = super.get(identifier);
                return group == null ? null : new AuditedObjects.AuditedGroup(group, who);
            }

            @Override
            public Collection<UserGroup> getAll(final Collection<String> identifiers)
                    throws GuacamoleException {
                final Collection<UserGroup> groups = super.getAll(identifiers);
                final List<UserGroup> wrapped = new ArrayList<UserGroup>(groups.size());
                for (final UserGroup group : groups)
                    wrapped.add(group == null ? null : new AuditedObjects.AuditedGroup(group, who));
                return wrapped;
            }

            @Override
            public void add(final UserGroup object) throws GuacamoleException {
                // Unwraps before delegating, mirroring the wrapping done in get and getAll.
                super.add(AuditedObjects.unwrap(object));
            }

            @Override
            public void update(final UserGroup object) throws GuacamoleException {
                super.update(AuditedObjects.unwrap(object));
            }
        };
    }

    /**
     * Copies into a new list so the delegate's collection is untouched, appends the profile form
     * then the avatar form after the existing ones, and returns a read-only view; an empty input
     * yields just the two added forms.
     */
    private static Collection<Form> withProfile(final Collection<Form> forms) {
        final List<Form> extended = new ArrayList<Form>(forms);
        extended.add(PROFILE_FORM);
        extended.add(AVATAR_FORM);
        return Collections.unmodifiableList(extended);
    }

    @Override
    public Collection<Form> getUserAttributes() {
        return withProfile(super.getUserAttributes());
    }

    @Override
    public Collection<Form> getUserPreferenceAttributes() {
        return withProfile(super.getUserPreferenceAttributes());
    }

    // ------------------------------------------------------------------
    // validation
    // ------------------------------------------------------------------

    static void validateName(final Map<String, String> attributes, final String attribute,
            final String label) throws GuacamoleException {

        // An absent attribute is skipped and an empty string passes; a 65-character first name
        // fails with "First name can be at most 64 characters."
        final String value = attributes.get(attribute);
        if (value == null)
            return;

        if (value.length() > MAX_NAME_LENGTH)
            throw new GuacamoleClientException(label + " can be at most "
                    + MAX_NAME_LENGTH + " characters.");

        if (CONTROL_CHARS.matcher(value).find())
            throw new GuacamoleClientException(label + " contains characters that aren't allowed.");

    }

    /** Validates the profile fields; no-op for a null attribute map. */
    static void validateProfile(final Map<String, String> attributes) throws GuacamoleException {

        if (attributes == null)
            return;

        validateName(attributes, FIRST_NAME, "First name");
        validateName(attributes, LAST_NAME, "Last name");
        validateName(attributes, NICKNAME, "Nickname");

        // An empty avatar skips both checks, so a blank value is accepted. Length is checked
        // before the pattern, so a string over 4096 characters is refused without a regex scan.
        final String avatar = attributes.get(AVATAR);
        if (avatar != null && !avatar.isEmpty()) {
            if (avatar.length() > MAX_AVATAR_LENGTH)
                throw new GuacamoleClientException("The profile picture is too large. "
                        + "Please choose a smaller picture.");
            if (!AVATAR_PATTERN.matcher(avatar).matches())
                throw new GuacamoleClientException("The profile picture must be a PNG, "
                        + "JPEG or WebP image.");
        }

    }

    /** Email format check for account identifiers. */
    static boolean isEmail(final String identifier) {
        return identifier != null && identifier.length() <= 128 && EMAIL_PATTERN.matcher(identifier).matches();
    }

    /** Exposes the extension's REST resource. */
    @Override
    public Object getResource() throws GuacamoleException {
        // Builds a new ExtensionResource on every call.
        return new ExtensionResource(this);
    }

    @Override
    public Directory<Connection> getConnectionDirectory() throws GuacamoleException {

        final Directory<Connection> delegate = super.getConnectionDirectory();
        if (!"mysql".equals(getAuthenticationProvider().getIdentifier()))
            return delegate;

        // Key stripping is applied first, so the live-access filter wraps the already stripped
        // directory.
        final Directory<Connection> keysStripped = SshKeyFiles.wrap(delegate);

        // Admins and unidentified users get the directory without the live
        // access filter.
        final User self = self();
        // Without an identified user there is nothing to filter by, so the stripped directory is
        // returned as is.
        if (self == null || self.getIdentifier() == null || LiveServerAccess.isAdmin(self))
            return keysStripped;

        return LiveServerAccess.wrap(keysStripped, self.getIdentifier());
    }

    @Override
    public Directory<User> getUserDirectory() throws GuacamoleException {
        return new DelegatingDirectory<User>(super.getUserDirectory()) {

            // Checked in guardTotpKey only when the incoming attributes contain this key.
            private static final String TOTP_GENERATED = "guac-totp-key-generated";

            @Override
            public User get(final String identifier) throws GuacamoleException {
                // Unlike the group directory, a fresh Who is built on each get.
                final User user = super.get(identifier);
                if (user == null || !audited(ProfileUserContext.this))
                    return user;
                return new AuditedObjects.AuditedUser(user, who());
            }

            @Override
            public Collection<User> getAll(final Collection<String> identifiers)
                    throws GuacamoleException {
                return wrapUsers(super.getAll(identifiers));
            }

            @Override
            public void add(final User object) throws GuacamoleException {

                final User clean = AuditedObjects.unwrap(object);

                final String email = clean.getIdentifier() == null ? null
                        : clean.getIdentifier().trim().toLowerCase(Locale.ROOT);

                if (!isEmail(email))
                    throw new GuacamoleClientException("Please enter a valid email address. "
                            + "New accounts sign in with their email address.");

                // The normalized identifier is set before profile validation; if validation
                // throws, the object is altered but never saved.
                clean.setIdentifier(email);

                final Map<String, String> attributes = clean.getAttributes();
                validateProfile(attributes);

                // Identifier and the email attribute must agree.
                if (attributes != null) {
                    // Replaces any submitted email attribute, then writes the map back with
                    // setAttributes so the change reaches the user whether or not getAttributes
                    // returned a copy.
                    attributes.put(EMAIL, email);
                    clean.setAttributes(attributes);
                }

                super.add(clean);

            }

            @Override
            public void update(final User object) throws GuacamoleException {

                // Validation and the two-factor guard both run before delegating, and either one
                // throwing stops the save.
                final User clean = AuditedObjects.unwrap(object);

                validateProfile(clean.getAttributes());
                guardTotpKey(clean);

                super.update(clean);
            }

            /**
             * Rejects a save that would change or drop a stored two-factor
             * sign-in: a differing secret, an unset confirmed flag where the
             * stored one is set, or a generated flag sent as anything but
             * "true".
             */
            private void guardTotpKey(final User clean) throws GuacamoleException {

                // With no attribute map or no identifier there is nothing to compare, so the save
                // goes ahead unchecked.
                final Map<String, String> incoming = clean.getAttributes();
                if (incoming == null || clean.getIdentifier() == null)
                    return;

                // The stored secret decides whether a factor exists at all.
                String storedSecret = null;
                boolean storedConfirmed = false;

                // Opens its own connection, which try-with-resources closes on every path,
                // including the early return.
                try (final java.sql.Connection db = MfaResource.connectDatabase()) {

                    final Long userId = MfaResource.userId(db, clean.getIdentifier());
                    // No user row for this identifier means there are no stored two-factor
                    // attributes to protect.
                    if (userId == null)
                        return; // brand new account

                    try (final PreparedStatement ps = db.prepareStatement(
                            "SELECT attribute_name, attribute_value FROM guacamole_user_attribute "
                            + "WHERE user_id = ? AND attribute_name IN (?, ?)")) {
                        ps.setLong(1, userId);
                        ps.setString(2, MfaResource.TOTP_SECRET);
                        ps.setString(3, MfaResource.TOTP_CONFIRMED);
                        // The IN clause returns only the two names, so any row not holding the
                        // secret is the confirmed flag; any value other than "true" counts as
                        // unconfirmed.
                        try (final ResultSet rows = ps.executeQuery()) {
                            while (rows.next()) {
                                if (MfaResource.TOTP_SECRET.equals(rows.getString(1)))
                                    storedSecret = rows.getString(2);
                                else
                                    storedConfirmed = "true".equals(rows.getString(2));
                            }
                        }
                    }

                } catch (final SQLException e) {
                    // A database failure fails the update instead of skipping the guard.
                    throw new GuacamoleServerException("Couldn't check two-factor state.", e);
                }

                if (storedSecret == null || storedSecret.isEmpty())
                    return; // nothing to guard

                // With stored secret S and confirmed "true", an incoming map lacking the secret
                // key gives null, which is not S, so the save is rejected. Sending S, confirmed
                // "true" and no generated key passes, and adding generated "false" is rejected.
                final boolean secretWiped = !storedSecret.equals(incoming.get(MfaResource.TOTP_SECRET));
                final boolean confirmedUnset = storedConfirmed && !"true".equals(incoming.get(MfaResource.TOTP_CONFIRMED));
                // A missing generated key is allowed; only a present key with a value other than
                // "true" counts as unset.
                final boolean generatedUnset = incoming.containsKey(TOTP_GENERATED)
                        && !"true".equals(incoming.get(TOTP_GENERATED));

                if (secretWiped || confirmedUnset || generatedUnset)
                    throw new GuacamoleClientException("Two-factor sign-in can't be reset from these "
                            + "fields. Use \"Reset two-factor sign-in\" on this person's page, or "
                            + "\"Set up a new authenticator\" on My profile.");

            }
        };
    }

}
