package com.weltevex.profile;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.net.auth.UserContext;

/**
 * The SSH key path helper for server profiles (admin only).
 *
 * Endpoints:
 *   POST info    -> {@link Info}               -- where keys are allowed to live
 *   POST check   <- list<string> -> {@link Result}[] each path exists + is a private key
 *
 * Callers must be admins.
 */
public class SshKeyResource {

    /**
     * Maximum number of paths accepted in a single check request.
     */
    public static final int MAX_PATHS = 200;

    /**
     * Per-path result of a check.
     */
    public static class Result {
        public String path;
        public boolean ok;
        public String detail;
        /**
         * Set only together with ok true, for passphrase-protected keys.
         */
        public boolean warning;
    }

    /**
     * The host directory the server accepts keys from.
     */
    public static class Info {
        public String keyDir;
    }

    private final UserContext userContext;

    /**
     * Creates a resource bound to the given user context, used to restrict to admins.
     *
     * @param userContext the user context of the authenticated admin.
     */
    public SshKeyResource(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Ensures the requesting user is an administrator.
     *
     * @throws GuacamoleException if the user is not an admin.
     */
    private void requireAdmin() throws GuacamoleException {
        if (!LiveServerAccess.isAdmin(userContext.self()))
            throw new GuacamoleSecurityException("Only admins can check SSH key files.");
    }

    /**
     * POST info -> {@link Info}.
     *
     * Tells the UI which host dir holds keys. Admin gated.
     *
     * @return the {@link Info} describing the key root.
     * @throws GuacamoleException if the caller is not an admin.
     */
    @POST
    @Path("info")
    @Produces(MediaType.APPLICATION_JSON)
    public Info info() throws GuacamoleException {
        requireAdmin();

        Info info = new Info();
        // Sent as a plain string path for the UI to show.
        info.keyDir = SshKeyFiles.keyDir().toString();
        return info;
    }

    /**
     * POST check -> list of {@link Result}, parallel to the request order and same
     * length.
     *
     * Reports encrypted keys as a warning.
     *
     * @param paths the paths to check.
     * @return a {@link Result} per path, parallel to the request order.
     * @throws GuacamoleException if the caller is not an admin or too many paths.
     */
    @POST
    @Path("check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<Result> check(List<String> paths) throws GuacamoleException {
        // The admin check runs first, so a non-admin is rejected even when the body is null or
        // oversized.
        requireAdmin();

        List<Result> results = new ArrayList<>();
        // A null body yields an empty list rather than an error, and is handled before the size
        // limit.
        if (paths == null) return results;

        // Reject a too-large request outright rather than silently truncating it.
        if (paths.size() > MAX_PATHS)
            throw new GuacamoleClientException("At most " + MAX_PATHS + " paths can be checked at once.");

        // One Result per entry in request order, so duplicates are checked and reported separately
        // and indexes line up with the input.
        for (String path : paths) {
            Result result = new Result();
            result.path = path;
            try {
                SshKeyFiles.Checked checked = SshKeyFiles.check(path);
                // Encrypted keys still count as ok; the warning flag alone tells them apart from
                // ready-to-use keys.
                result.ok = true;
                if (checked.encrypted) {
                    result.warning = true;
                    result.detail = "Key file found (" + checked.format + "). It's protected by a passphrase, so put the passphrase in the server's settings.";
                }
                else
                    result.detail = "Key file found and readable (" + checked.format + ").";
            }
            catch (GuacamoleClientException e) {
                result.ok = false;
                result.detail = e.getMessage();
            }
            results.add(result);
        }
        return results;
    }

}
