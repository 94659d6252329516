package com.weltevex.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Key stripping, live server access, server tests, SSH key folder and checks. */
class ServersTest {

    @BeforeEach
    void reset() throws Exception {
        Host.reset();
        Host.connection(1, "web");
        Host.connection(2, "db");
        Host.connection(3, "backup");
        Host.user("nia@example.com", "secret");
    }

    @Test
    void keysAreStrippedAndKeptOnSave() throws Exception {
        Directory<Connection> servers = Host.signIn("guacadmin", "guacadmin").getConnectionDirectory();
        Connection server = servers.get("1");
        assertEquals("server.example", server.getConfiguration().getParameter("hostname"));
        assertNull(server.getConfiguration().getParameter("private-key"));

        GuacamoleConfiguration changed = new GuacamoleConfiguration(server.getConfiguration());
        changed.setParameter("hostname", "new.example");
        changed.setParameter("sftp-passphrase", "typed");
        server.setConfiguration(changed);
        servers.update(server);

        assertEquals(List.of("hostname=new.example", "private-key=KEY TEXT", "sftp-passphrase=typed"),
                Host.column("SELECT CONCAT(parameter_name, '=', parameter_value) FROM guacamole_connection_parameter"
                        + " WHERE connection_id = 1 ORDER BY parameter_name"));
        assertNull(servers.get("1").getConfiguration().getParameter("sftp-passphrase"));
    }

    private static void group(String name, boolean disabled, String parent) throws Exception {
        Host.sql("INSERT INTO guacamole_entity (name, type) VALUES (?, 'USER_GROUP')", name);
        Host.sql("INSERT INTO guacamole_user_group (entity_id, disabled) SELECT entity_id, ? FROM guacamole_entity"
                + " WHERE name = ?", disabled, name);
        Host.sql("INSERT INTO guacamole_user_group_member SELECT g.user_group_id, e.entity_id FROM guacamole_user_group g"
                + " JOIN guacamole_entity p ON p.entity_id = g.entity_id, guacamole_entity e WHERE p.name = ? AND e.name = ?",
                parent, name);
    }

    private static void read(String entity, int connection) throws Exception {
        Host.sql("INSERT INTO guacamole_connection_permission SELECT entity_id, ?, 'READ' FROM guacamole_entity"
                + " WHERE name = ?", connection, entity);
    }

    @Test
    void nonAdminsSeeWhatTheyCanReadNow() throws Exception {
        // nia is in "staff", which is in "all" (READ on 2); "old" is disabled (READ on 3).
        Host.sql("INSERT INTO guacamole_entity (name, type) VALUES ('all', 'USER_GROUP')");
        Host.sql("INSERT INTO guacamole_user_group (entity_id) SELECT entity_id FROM guacamole_entity WHERE name = 'all'");
        group("staff", false, "all");
        group("old", true, "all");
        Host.sql("INSERT INTO guacamole_user_group_member SELECT g.user_group_id, e.entity_id FROM guacamole_user_group g"
                + " JOIN guacamole_entity p ON p.entity_id = g.entity_id, guacamole_entity e"
                + " WHERE p.name IN ('staff', 'old') AND e.name = 'nia@example.com'");
        read("all", 2);
        read("old", 3);

        Directory<Connection> servers = Host.signIn("nia@example.com", "secret").getConnectionDirectory();
        assertEquals(Set.of("2"), servers.getIdentifiers());
        assertNull(servers.get("1"));
        assertNull(servers.get("3"));
        assertEquals(1, servers.getAll(Arrays.asList("1", "2", "3")).size());

        read("nia@example.com", 1);
        assertEquals(new TreeSet<>(Set.of("1", "2")), new TreeSet<>(servers.getIdentifiers()));
        assertNull(servers.get("1").getConfiguration().getParameter("private-key"));

        assertEquals(Set.of("1", "2", "3"), new TreeSet<>(Host.signIn("guacadmin", "guacadmin")
                .getConnectionDirectory().getIdentifiers()));
    }

    private static ConnectivityResource.Target target(String host, String port, String protocol) {
        ConnectivityResource.Target target = new ConnectivityResource.Target();
        target.host = host;
        target.port = port;
        target.protocol = protocol;
        return target;
    }

    @Test
    void serverTestsOnLoopback() throws Exception {
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket ssh = new ServerSocket(0)) {
            Thread banner = new Thread(() -> {
                try (Socket client = ssh.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("SSH-2.0-Test\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // the test reports what the probe saw
                }
            });
            banner.start();
            ConnectivityResource servers = Host.resource(Host.signIn("guacadmin", "guacadmin")).connectivity();
            List<ConnectivityResource.Result> results = servers.check(Arrays.asList(
                    target("127.0.0.1", Integer.toString(ssh.getLocalPort()), "SSH"),
                    target("127.0.0.1", Integer.toString(closedPort), "ssh"),
                    target("bad host!", "22", "ssh"),
                    target("127.0.0.1", "70000", "ssh"),
                    target("[::1]", " ", "rdp")));
            banner.join(5000);

            assertTrue(results.get(0).ok);
            assertEquals("SSH answered: SSH-2.0-Test", results.get(0).detail);
            assertFalse(results.get(1).ok);
            assertEquals("Connection refused: nothing is listening on port " + closedPort + ".", results.get(1).detail);
            assertEquals("The host isn't valid.", results.get(2).detail);
            assertEquals("The port isn't valid.", results.get(3).detail);
            assertEquals("3389", results.get(4).port);
        }
        ConnectivityResource nonAdmin = Host.resource(Host.signIn("nia@example.com", "secret")).connectivity();
        assertThrows(GuacamoleSecurityException.class, () -> nonAdmin.check(new ArrayList<>()));
    }

    /** Through the host's REST API, as a browser signs in and asks. */
    @Test
    void keyFolderOverRest() throws Exception {
        Server server = guacamole.standin.Guacamole.start(0);
        try {
            HttpClient http = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + server.getURI().getPort() + "/api/";
            String token = http.send(HttpRequest.newBuilder(URI.create(base + "tokens"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("username=guacadmin&password=guacadmin")).build(),
                    HttpResponse.BodyHandlers.ofString()).body().replaceAll(".*\"authToken\":\"(\\w+)\".*", "$1");
            HttpResponse<String> info = http.send(HttpRequest.newBuilder(URI.create(base + "session/ext/mysql/sshkey/info"))
                    .header("Guacamole-Token", token).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, info.statusCode());
            assertEquals("{\"keyDir\":\"" + SshKeyFiles.keyDir() + "\"}", info.body());
            assertEquals(Path.of(System.getProperty("guacamole.home"), "ssh-keys").toAbsolutePath().normalize(),
                    SshKeyFiles.keyDir());
        } finally {
            server.stop();
        }
    }

    @Test
    void keyFileChecksInRequestOrder() throws Exception {
        Path dir = Files.createDirectories(SshKeyFiles.keyDir());
        byte[] magic = "openssh-key-v1\0\0\0\0\4none\0\0\0\4none".getBytes(StandardCharsets.US_ASCII);
        Files.writeString(dir.resolve("id_test"), "-----BEGIN OPENSSH PRIVATE KEY-----\n"
                + Base64.getEncoder().encodeToString(magic) + "\n-----END OPENSSH PRIVATE KEY-----\n");
        Files.writeString(dir.resolve("old.pem"), "-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\n"
                + "DEK-Info: AES-128-CBC,00\n\nAAAA\n-----END RSA PRIVATE KEY-----\n");
        Files.writeString(dir.resolve("id_test.pub"), "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIA test\n");
        try {
            SshKeyResource keys = Host.resource(Host.signIn("guacadmin", "guacadmin")).sshkey();
            List<SshKeyResource.Result> results = keys.check(Arrays.asList(
                    "id_test", dir.resolve("old.pem").toString(), "id_test.pub", "/etc/passwd", "../ssh-keys/missing"));

            assertEquals(Arrays.asList("id_test", dir.resolve("old.pem").toString(), "id_test.pub", "/etc/passwd",
                    "../ssh-keys/missing"), Arrays.asList(results.stream().map(r -> r.path).toArray()));
            assertEquals("Key file found and readable (OpenSSH).", results.get(0).detail);
            assertTrue(results.get(1).ok && results.get(1).warning);
            assertTrue(results.get(1).detail.contains("PEM RSA"));
            assertEquals("This isn't a private key file.", results.get(2).detail);
            assertEquals("The file must be in " + dir + ".", results.get(3).detail);
            assertEquals("There's no such file.", results.get(4).detail);
            assertFalse(results.get(2).ok || results.get(3).ok || results.get(4).ok);

            SshKeyResource nonAdmin = Host.resource(Host.signIn("nia@example.com", "secret")).sshkey();
            assertThrows(GuacamoleSecurityException.class, () -> nonAdmin.check(null));
        } finally {
            for (String file : new String[] { "id_test", "old.pem", "id_test.pub" })
                Files.delete(dir.resolve(file));
        }
    }
}
