/*
 * STAND-IN for the Apache Guacamole 1.6.0 web application's REST API, which no package registry
 * serves: the paths this extension's users call, over the signed-in user's decorated context.
 */
package guacamole.standin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleResourceNotFoundException;
import org.apache.guacamole.form.Form;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.Identifiable;
import org.apache.guacamole.net.auth.Permissions;
import org.apache.guacamole.net.auth.RelatedObjectSet;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.UserGroup;
import org.apache.guacamole.net.auth.credentials.GuacamoleInvalidCredentialsException;
import org.apache.guacamole.net.auth.permission.ObjectPermission;
import org.apache.guacamole.net.auth.permission.SystemPermission;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.slf4j.LoggerFactory;

/**
 * Answers a subset of the Guacamole REST paths for signing in and for managing users, groups,
 * permissions and connections through the session's user context, and its response bodies carry
 * fewer fields than the real web application's.
 */
@Path("api")
@Produces(MediaType.APPLICATION_JSON)
public class Rest {

    private final Guacamole guacamole;

    Rest(Guacamole guacamole) {
        this.guacamole = guacamole;
    }

    /**
     * Every GuacamoleException answers with its own HTTP status and its message; anything else
     * unexpected is a 500, logged.
     */
    public static class Errors implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception e) {
            if (e instanceof WebApplicationException)
                return ((WebApplicationException) e).getResponse();
            int status = 500;
            if (e instanceof GuacamoleException)
                status = ((GuacamoleException) e).getHttpStatusCode();
            else
                LoggerFactory.getLogger(Rest.class).error("Request failed.", e);
            // The body holds only a message, while the real web application's error JSON also
            // carries fields such as the status code and the error type.
            return Response.status(status).type(MediaType.APPLICATION_JSON)
                    .entity(Collections.singletonMap("message", e.getMessage())).build();
        }
    }

    /** Form fields username, password, new-password, confirm-new-password. */
    @POST
    @Path("tokens")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Map<String, String> tokens(@Context HttpServletRequest request) throws GuacamoleException {
        UserContext context = guacamole.signIn(new Credentials(request.getParameter("username"),
                request.getParameter("password"), request));
        // Unlike the real /api/tokens answer, this map has no availableDataSources list.
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("authToken", guacamole.newSession(context));
        answer.put("username", context.self().getIdentifier());
        answer.put("dataSource", context.getAuthenticationProvider().getIdentifier());
        return answer;
    }

    private UserContext context(String header, String query, String dataSource) throws GuacamoleException {
        UserContext context = guacamole.session(header != null ? header : query);
        if (context == null)
            throw new GuacamoleInvalidCredentialsException("Permission denied.", null);
        if (!context.getAuthenticationProvider().getIdentifier().equals(dataSource))
            throw new GuacamoleResourceNotFoundException("No such data source.");
        return context;
    }

    @Path("session/ext/{dataSource}")
    public Object extension(@HeaderParam("Guacamole-Token") String header, @QueryParam("token") String query,
            @PathParam("dataSource") String dataSource) throws GuacamoleException {
        return context(header, query, dataSource).getResource();
    }

    @Path("session/data/{dataSource}")
    public Data data(@HeaderParam("Guacamole-Token") String header, @QueryParam("token") String query,
            @PathParam("dataSource") String dataSource) throws GuacamoleException {
        return new Data(context(header, query, dataSource));
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public static class Data {

        private final UserContext context;

        Data(UserContext context) {
            this.context = context;
        }

        private static <T extends Identifiable> T found(Directory<T> directory, String identifier)
                throws GuacamoleException {
            T object = directory.get(identifier);
            if (object == null)
                throw new GuacamoleResourceNotFoundException("Not found: \"" + identifier + "\"");
            return object;
        }

        @GET
        @Path("schema/userAttributes")
        public Collection<Form> userAttributes() {
            return context.getUserAttributes();
        }

        @GET
        @Path("schema/userPreferenceAttributes")
        public Collection<Form> userPreferenceAttributes() {
            return context.getUserPreferenceAttributes();
        }

        @SuppressWarnings("unchecked")
        private static void apply(User user, Map<String, Object> body) {
            if (body.get("password") != null)
                user.setPassword((String) body.get("password"));
            if (body.get("attributes") != null)
                user.setAttributes(new LinkedHashMap<>((Map<String, String>) body.get("attributes")));
            if (body.get("disabled") != null)
                user.setDisabled(Boolean.TRUE.equals(body.get("disabled")));
        }

        /** Body {username, password, attributes}. */
        @POST
        @Path("users")
        public Map<String, Object> addUser(Map<String, Object> body) throws GuacamoleException {
            User user = new MysqlObjects.User();
            user.setIdentifier((String) body.get("username"));
            apply(user, body);
            context.getUserDirectory().add(user);
            // Only the username comes back, whereas the real API returns the created user object.
            return Collections.singletonMap("username", user.getIdentifier());
        }

        @GET
        @Path("users/{username}")
        public Map<String, Object> getUser(@PathParam("username") String username) throws GuacamoleException {
            User user = found(context.getUserDirectory(), username);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("username", user.getIdentifier());
            answer.put("disabled", user.isDisabled());
            answer.put("attributes", user.getAttributes());
            return answer;
        }

        @PUT
        @Path("users/{username}")
        public void updateUser(@PathParam("username") String username, Map<String, Object> body)
                throws GuacamoleException {
            User user = found(context.getUserDirectory(), username);
            apply(user, body);
            context.getUserDirectory().update(user);
        }

        /** Body {identifier}. */
        @POST
        @Path("userGroups")
        public Map<String, Object> addGroup(Map<String, Object> body) throws GuacamoleException {
            UserGroup group = new MysqlObjects.Group();
            group.setIdentifier((String) body.get("identifier"));
            context.getUserGroupDirectory().add(group);
            return Collections.singletonMap("identifier", group.getIdentifier());
        }

        /** JSON patch: add or remove on /systemPermissions and /connectionPermissions/{id}. */
        private static void patchPermissions(Permissions permissions, List<Map<String, String>> patch)
                throws GuacamoleException {
            for (Map<String, String> operation : patch) {
                // Any op other than add is taken as a remove, whereas the real API rejects
                // unsupported operations.
                boolean add = "add".equals(operation.get("op"));
                String path = operation.get("path");
                // Only these two paths are handled here, while the real API also patches user,
                // user group, connection group and sharing profile permissions.
                if ("/systemPermissions".equals(path)) {
                    SystemPermission.Type type = SystemPermission.Type.valueOf(operation.get("value"));
                    if (add)
                        permissions.getSystemPermissions().addPermission(type);
                    else
                        permissions.getSystemPermissions().removePermission(type);
                }
                else if (path != null && path.startsWith("/connectionPermissions/")) {
                    String identifier = path.substring("/connectionPermissions/".length());
                    ObjectPermission.Type type = ObjectPermission.Type.valueOf(operation.get("value"));
                    if (add)
                        permissions.getConnectionPermissions().addPermission(type, identifier);
                    else
                        permissions.getConnectionPermissions().removePermission(type, identifier);
                }
                else
                    throw new GuacamoleClientException("Unsupported patch path: " + path);
            }
        }

        /** JSON patch: add or remove on "/" with the related object's identifier as value. */
        private static void patchRelated(RelatedObjectSet related, List<Map<String, String>> patch)
                throws GuacamoleException {
            for (Map<String, String> operation : patch) {
                // Neither the op nor the path is checked here: every operation not named add
                // removes, whatever its path.
                if ("add".equals(operation.get("op")))
                    related.addObjects(Collections.singleton(operation.get("value")));
                else
                    related.removeObjects(Collections.singleton(operation.get("value")));
            }
        }

        @PATCH
        @Path("users/{username}/permissions")
        public void patchUserPermissions(@PathParam("username") String username,
                List<Map<String, String>> patch) throws GuacamoleException {
            patchPermissions(found(context.getUserDirectory(), username), patch);
        }

        @PATCH
        @Path("userGroups/{group}/permissions")
        public void patchGroupPermissions(@PathParam("group") String group,
                List<Map<String, String>> patch) throws GuacamoleException {
            patchPermissions(found(context.getUserGroupDirectory(), group), patch);
        }

        @PATCH
        @Path("users/{username}/userGroups")
        public void patchUserGroups(@PathParam("username") String username,
                List<Map<String, String>> patch) throws GuacamoleException {
            patchRelated(found(context.getUserDirectory(), username).getUserGroups(), patch);
        }

        @PATCH
        @Path("userGroups/{group}/memberUsers")
        public void patchMemberUsers(@PathParam("group") String group,
                List<Map<String, String>> patch) throws GuacamoleException {
            patchRelated(found(context.getUserGroupDirectory(), group).getMemberUsers(), patch);
        }

        private static Map<String, Object> describe(Connection connection) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("identifier", connection.getIdentifier());
            answer.put("name", connection.getName());
            answer.put("protocol", connection.getConfiguration() == null ? null
                    : connection.getConfiguration().getProtocol());
            return answer;
        }

        /** The connections the directory hands out, by identifier. */
        @GET
        @Path("connections")
        public Map<String, Object> connections() throws GuacamoleException {
            Directory<Connection> directory = context.getConnectionDirectory();
            Map<String, Object> answer = new LinkedHashMap<>();
            for (Connection connection : directory.getAll(directory.getIdentifiers()))
                answer.put(connection.getIdentifier(), describe(connection));
            return answer;
        }

        @GET
        @Path("connections/{id}")
        public Map<String, Object> connection(@PathParam("id") String id) throws GuacamoleException {
            return describe(found(context.getConnectionDirectory(), id));
        }

        @GET
        @Path("connections/{id}/parameters")
        public Map<String, String> parameters(@PathParam("id") String id) throws GuacamoleException {
            return found(context.getConnectionDirectory(), id).getConfiguration().getParameters();
        }

        /** Body {name, protocol, parameters}. */
        @PUT
        @Path("connections/{id}")
        @SuppressWarnings("unchecked")
        public void updateConnection(@PathParam("id") String id, Map<String, Object> body)
                throws GuacamoleException {
            Directory<Connection> directory = context.getConnectionDirectory();
            Connection connection = found(directory, id);
            GuacamoleConfiguration configuration = new GuacamoleConfiguration();
            configuration.setProtocol((String) body.get("protocol"));
            if (body.get("parameters") != null)
                configuration.setParameters((Map<String, String>) body.get("parameters"));
            connection.setName((String) body.get("name"));
            connection.setConfiguration(configuration);
            directory.update(connection);
        }
    }
}
