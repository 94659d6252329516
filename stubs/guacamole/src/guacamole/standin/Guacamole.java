/*
 * STAND-IN for the Apache Guacamole 1.6.0 web application, which no package registry serves.
 * It loads this extension the way Guacamole does (guac-manifest.json, authProviders), signs in
 * against the stand-in MySQL provider and serves the REST paths the extension's users call, on
 * localhost. Written from the extension's callers and guacamole-ext's interfaces.
 */
package guacamole.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleServerException;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.credentials.CredentialsInfo;
import org.apache.guacamole.net.auth.credentials.GuacamoleInvalidCredentialsException;
import org.apache.guacamole.properties.FileGuacamoleProperties;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public final class Guacamole {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The extensions' providers, in the order their manifests were found. */
    private final List<AuthenticationProvider> extensions = new ArrayList<>();

    private final AuthenticationProvider mysql = new MysqlAuthenticationProvider();

    private final Map<String, UserContext> sessions = new ConcurrentHashMap<>();

    /**
     * Reads GUACAMOLE_HOME/guacamole.properties into the environment every extension reads
     * through, then creates each class named in authProviders of every guac-manifest.json on the
     * classpath.
     */
    public Guacamole() throws GuacamoleException {
        LocalEnvironment environment = LocalEnvironment.getInstance();
        environment.addGuacamoleProperties(new FileGuacamoleProperties(
                new File(environment.getGuacamoleHome(), "guacamole.properties")));
        try {
            Enumeration<URL> manifests = Guacamole.class.getClassLoader().getResources("guac-manifest.json");
            while (manifests.hasMoreElements()) {
                JsonNode manifest = new ObjectMapper().readTree(manifests.nextElement());
                for (JsonNode provider : manifest.path("authProviders"))
                    extensions.add((AuthenticationProvider) Class.forName(provider.asText())
                            .getDeclaredConstructor().newInstance());
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new GuacamoleServerException("An extension couldn't be loaded.", e);
        }
    }

    /**
     * Signs in as Guacamole does: each extension's authenticateUser, then the MySQL provider's;
     * its user context then passes through each extension's decorate.
     */
    public UserContext signIn(Credentials credentials) throws GuacamoleException {
        AuthenticatedUser user = null;
        for (AuthenticationProvider extension : extensions)
            if (user == null)
                user = extension.authenticateUser(credentials);
        if (user == null)
            user = mysql.authenticateUser(credentials);
        UserContext context = mysql.getUserContext(user);
        if (context == null)
            throw new GuacamoleInvalidCredentialsException("Invalid login.", CredentialsInfo.USERNAME_PASSWORD);
        for (AuthenticationProvider extension : extensions)
            context = extension.decorate(context, user, credentials);
        return context;
    }

    String newSession(UserContext context) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02X", b));
        sessions.put(token.toString(), context);
        return token.toString();
    }

    UserContext session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Serves the REST API on localhost at the port (0 picks a free one), and returns the running server. */
    public static Server start(int port) throws Exception {
        ResourceConfig config = new ResourceConfig()
                .register(new Rest(new Guacamole()))
                .register(Rest.Errors.class)
                .register(JacksonFeature.class);
        ServletContextHandler handler = new ServletContextHandler();
        // Form fields are read into the request's parameters before Jersey takes the body, so
        // Credentials sees them as in Guacamole.
        handler.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(FilterConfig config) {
            }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                request.getParameterMap();
                chain.doFilter(request, response);
            }

            @Override
            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(handler);
        server.start();
        return server;
    }

    /** Port 8080, or the system property guacamole.port. */
    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("guacamole.port", 8080));
        System.out.println("Stand-in Guacamole on " + server.getURI() + "api/ with "
                + Collections.list(Guacamole.class.getClassLoader().getResources("guac-manifest.json")));
        server.join();
    }
}
