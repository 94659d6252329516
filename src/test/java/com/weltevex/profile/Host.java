package com.weltevex.profile;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;

import guacamole.standin.Guacamole;

/** The stand-in Guacamole as the tests' host, and the database under it. */
final class Host {

    static final Guacamole GUACAMOLE = load();

    private Host() {}

    private static Guacamole load() {
        try {
            return new Guacamole();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the database: the host's tables with guacadmin, and the activity log's. */
    static void reset() throws Exception {
        try (Connection db = MfaResource.connectDatabase(); Statement st = db.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SHOW TABLES")) {
                while (rs.next())
                    tables.add(rs.getString(1));
            }
            st.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : tables)
                st.execute("DROP TABLE " + table);
            st.execute("SET FOREIGN_KEY_CHECKS = 1");
            for (String file : new String[] { "stubs/guacamole/schema.sql", "src/main/resources/schema/activity-log.sql" })
                for (String sql : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
                        .replaceAll("(?m)^--.*$", "").split(";\\s*\n"))
                    if (!sql.trim().isEmpty())
                        st.execute(sql);
        }
    }

    /** Credentials as the host builds them from a request from 127.0.0.1 with these form fields. */
    static Credentials credentials(String username, String password, String... fields) {
        Map<String, String[]> parameters = new HashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2)
            parameters.put(fields[i], new String[] { fields[i + 1] });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameterNames": return Collections.enumeration(parameters.keySet());
                        case "getParameterValues": return parameters.get(args[0]);
                        case "getHeaderNames": return Collections.emptyEnumeration();
                        case "getRemoteAddr": return "127.0.0.1";
                        default: return null;
                    }
                });
        return new Credentials(username, password, request);
    }

    static UserContext signIn(String username, String password, String... fields) throws Exception {
        return GUACAMOLE.signIn(credentials(username, password, fields));
    }

    static ExtensionResource resource(UserContext context) throws Exception {
        return (ExtensionResource) context.getResource();
    }

    static int sql(String sql, Object... args) throws Exception {
        try (Connection db = MfaResource.connectDatabase(); PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            return st.executeUpdate();
        }
    }

    /** The first column of every row, as text. */
    static List<String> column(String sql, Object... args) throws Exception {
        try (Connection db = MfaResource.connectDatabase(); PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            List<String> values = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next())
                    values.add(rs.getString(1));
            }
            return values;
        }
    }

    /** A user with this password, stored the way Guacamole stores one. */
    static void user(String name, String password) throws Exception {
        sql("INSERT INTO guacamole_entity (name, type) VALUES (?, 'USER')", name);
        sql("INSERT INTO guacamole_user (entity_id, password_hash, password_salt, password_date)"
                + " SELECT entity_id, UNHEX(SHA2(CONCAT(?, HEX(UNHEX(SHA2(name, 256)))), 256)), UNHEX(SHA2(name, 256)), NOW()"
                + " FROM guacamole_entity WHERE name = ?", password, name);
    }

    /** An SSH server with a stored private key. */
    static void connection(int id, String name) throws Exception {
        sql("INSERT INTO guacamole_connection (connection_id, connection_name, protocol) VALUES (?, ?, 'ssh')", id, name);
        sql("INSERT INTO guacamole_connection_parameter VALUES (?, 'hostname', 'server.example'),"
                + " (?, 'private-key', 'KEY TEXT')", id, id);
    }
}
