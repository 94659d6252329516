package com.weltevex.profile;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.DelegatingUser;
import org.apache.guacamole.net.auth.DelegatingUserGroup;
import org.apache.guacamole.net.auth.RelatedObjectSet;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserGroup;
import org.apache.guacamole.net.auth.permission.ObjectPermission;
import org.apache.guacamole.net.auth.permission.ObjectPermissionSet;
import org.apache.guacamole.net.auth.permission.SystemPermission;
import org.apache.guacamole.net.auth.permission.SystemPermissionSet;

/**
 * The auditing layer: users and groups as handed out, recording each
 * permission and membership change in the activity log once the delegate has
 * accepted it.
 */
final class AuditedObjects {

    private AuditedObjects() {}

    /** Who made a change, and from where. */
    static final class Who {

        final String displayName;
        final String remoteAddress;

        Who(final String displayName, final String remoteAddress) {
            this.displayName = displayName;
            this.remoteAddress = remoteAddress;
        }
    }

    /** The user a wrapper stands for, or the user itself. */
    static User unwrap(final User user) {
        return user instanceof AuditedUser ? ((AuditedUser) user).delegate() : user;
    }

    /** The group a wrapper stands for, or the group itself. */
    static UserGroup unwrap(final UserGroup group) {
        return group instanceof AuditedGroup ? ((AuditedGroup) group).delegate() : group;
    }

    /** The object whose permissions or memberships change, and who changes them. */
    private static final class Target {

        final Who who;
        final String type;
        final String name;

        Target(final Who who, final String type, final String name) {
            this.who = who;
            this.type = type;
            this.name = name;
        }

        void record(final String category, final String action, final String detail) {
            AuditLog.event(category, action).actor(who.displayName).remote(who.remoteAddress)
                    .target(type, name).detail(detail).record();
        }
    }

    static final class AuditedUser extends DelegatingUser {

        private final Who who;

        AuditedUser(final User user, final Who who) {
            super(user);
            this.who = who;
        }

        User delegate() {
            return getDelegateUser();
        }

        private Target target() {
            return new Target(who, "user", getIdentifier());
        }

        @Override
        public SystemPermissionSet getSystemPermissions() throws GuacamoleException {
            return new SystemPermissions(super.getSystemPermissions(), target());
        }

        @Override
        public ObjectPermissionSet getConnectionPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getConnectionPermissions(), target(), "connection");
        }

        @Override
        public ObjectPermissionSet getConnectionGroupPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getConnectionGroupPermissions(), target(), "connection group");
        }

        @Override
        public ObjectPermissionSet getSharingProfilePermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getSharingProfilePermissions(), target(), "sharing profile");
        }

        @Override
        public ObjectPermissionSet getActiveConnectionPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getActiveConnectionPermissions(), target(), "active connection");
        }

        @Override
        public ObjectPermissionSet getUserPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getUserPermissions(), target(), "user");
        }

        @Override
        public ObjectPermissionSet getUserGroupPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getUserGroupPermissions(), target(), "group");
        }

        @Override
        public RelatedObjectSet getUserGroups() throws GuacamoleException {
            return new Memberships(super.getUserGroups(), target(), "group");
        }
    }

    static final class AuditedGroup extends DelegatingUserGroup {

        private final Who who;

        AuditedGroup(final UserGroup group, final Who who) {
            super(group);
            this.who = who;
        }

        UserGroup delegate() {
            return getDelegateUserGroupGroup();
        }

        private Target target() {
            return new Target(who, "group", getIdentifier());
        }

        @Override
        public SystemPermissionSet getSystemPermissions() throws GuacamoleException {
            return new SystemPermissions(super.getSystemPermissions(), target());
        }

        @Override
        public ObjectPermissionSet getConnectionPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getConnectionPermissions(), target(), "connection");
        }

        @Override
        public ObjectPermissionSet getConnectionGroupPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getConnectionGroupPermissions(), target(), "connection group");
        }

        @Override
        public ObjectPermissionSet getSharingProfilePermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getSharingProfilePermissions(), target(), "sharing profile");
        }

        @Override
        public ObjectPermissionSet getActiveConnectionPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getActiveConnectionPermissions(), target(), "active connection");
        }

        @Override
        public ObjectPermissionSet getUserPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getUserPermissions(), target(), "user");
        }

        @Override
        public ObjectPermissionSet getUserGroupPermissions() throws GuacamoleException {
            return new ObjectPermissions(super.getUserGroupPermissions(), target(), "group");
        }

        @Override
        public RelatedObjectSet getUserGroups() throws GuacamoleException {
            return new Memberships(super.getUserGroups(), target(), "group");
        }

        @Override
        public RelatedObjectSet getMemberUsers() throws GuacamoleException {
            return new Memberships(super.getMemberUsers(), target(), "member user");
        }

        @Override
        public RelatedObjectSet getMemberUserGroups() throws GuacamoleException {
            return new Memberships(super.getMemberUserGroups(), target(), "member group");
        }
    }

    /** System permissions, e.g. detail "ADMINISTER". */
    private static final class SystemPermissions implements SystemPermissionSet {

        private final SystemPermissionSet delegate;
        private final Target target;

        SystemPermissions(final SystemPermissionSet delegate, final Target target) {
            this.delegate = delegate;
            this.target = target;
        }

        private void record(final String action, final Set<SystemPermission> permissions) {
            for (final SystemPermission permission : permissions)
                target.record("permission", action, permission.getType().name());
        }

        @Override
        public boolean hasPermission(final SystemPermission.Type permission) throws GuacamoleException {
            return delegate.hasPermission(permission);
        }

        @Override
        public void addPermission(final SystemPermission.Type permission) throws GuacamoleException {
            addPermissions(Collections.singleton(new SystemPermission(permission)));
        }

        @Override
        public void removePermission(final SystemPermission.Type permission) throws GuacamoleException {
            removePermissions(Collections.singleton(new SystemPermission(permission)));
        }

        @Override
        public Set<SystemPermission> getPermissions() throws GuacamoleException {
            return delegate.getPermissions();
        }

        @Override
        public void addPermissions(final Set<SystemPermission> permissions) throws GuacamoleException {
            delegate.addPermissions(permissions);
            record("permission.granted", permissions);
        }

        @Override
        public void removePermissions(final Set<SystemPermission> permissions) throws GuacamoleException {
            delegate.removePermissions(permissions);
            record("permission.revoked", permissions);
        }
    }

    /** Permissions on objects, e.g. detail "READ on connection 3". */
    private static final class ObjectPermissions implements ObjectPermissionSet {

        private final ObjectPermissionSet delegate;
        private final Target target;
        private final String objectType;

        ObjectPermissions(final ObjectPermissionSet delegate, final Target target,
                final String objectType) {
            this.delegate = delegate;
            this.target = target;
            this.objectType = objectType;
        }

        private void record(final String action, final Set<ObjectPermission> permissions) {
            for (final ObjectPermission permission : permissions)
                target.record("permission", action, permission.getType().name() + " on "
                        + objectType + " " + permission.getObjectIdentifier());
        }

        @Override
        public boolean hasPermission(final ObjectPermission.Type permission, final String identifier)
                throws GuacamoleException {
            return delegate.hasPermission(permission, identifier);
        }

        @Override
        public void addPermission(final ObjectPermission.Type permission, final String identifier)
                throws GuacamoleException {
            addPermissions(Collections.singleton(new ObjectPermission(permission, identifier)));
        }

        @Override
        public void removePermission(final ObjectPermission.Type permission, final String identifier)
                throws GuacamoleException {
            removePermissions(Collections.singleton(new ObjectPermission(permission, identifier)));
        }

        @Override
        public Collection<String> getAccessibleObjects(final Collection<ObjectPermission.Type> permissions,
                final Collection<String> identifiers) throws GuacamoleException {
            return delegate.getAccessibleObjects(permissions, identifiers);
        }

        @Override
        public Set<ObjectPermission> getPermissions() throws GuacamoleException {
            return delegate.getPermissions();
        }

        @Override
        public void addPermissions(final Set<ObjectPermission> permissions) throws GuacamoleException {
            delegate.addPermissions(permissions);
            record("permission.granted", permissions);
        }

        @Override
        public void removePermissions(final Set<ObjectPermission> permissions) throws GuacamoleException {
            delegate.removePermissions(permissions);
            record("permission.revoked", permissions);
        }
    }

    /** Group memberships, e.g. detail "Added member user alice@example.com". */
    private static final class Memberships implements RelatedObjectSet {

        private final RelatedObjectSet delegate;
        private final Target target;
        private final String relation;

        Memberships(final RelatedObjectSet delegate, final Target target, final String relation) {
            this.delegate = delegate;
            this.target = target;
            this.relation = relation;
        }

        @Override
        public Set<String> getObjects() throws GuacamoleException {
            return delegate.getObjects();
        }

        @Override
        public void addObjects(final Set<String> identifiers) throws GuacamoleException {
            delegate.addObjects(identifiers);
            for (final String identifier : identifiers)
                target.record("group", "group.member_added", "Added " + relation + " " + identifier);
        }

        @Override
        public void removeObjects(final Set<String> identifiers) throws GuacamoleException {
            delegate.removeObjects(identifiers);
            for (final String identifier : identifiers)
                target.record("group", "group.member_removed", "Removed " + relation + " " + identifier);
        }
    }
}
