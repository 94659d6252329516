/*
 * Maps the sub-paths connectivity, sshkey, sessions and mfa to their resources, building a fresh
 * one per request from the same UserContext.
 */
package com.weltevex.profile;

import javax.ws.rs.Path;

import org.apache.guacamole.net.auth.UserContext;

/**
 * Top-level REST resource for the extension.
 */
public class ExtensionResource {

    private final UserContext userContext;

    public ExtensionResource(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * These locators carry no HTTP method, so JAX-RS hands the rest of the path to the returned
     * object.
     */
    @Path("connectivity")
    public ConnectivityResource connectivity() {
        return new ConnectivityResource(userContext);
    }

    @Path("sshkey")
    public SshKeyResource sshkey() {
        return new SshKeyResource(userContext);
    }

    @Path("sessions")
    public AuditResource sessions() {
        return new AuditResource(userContext);
    }

    @Path("mfa")
    public MfaResource mfa() {
        return new MfaResource(userContext);
    }

}
