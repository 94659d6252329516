package com.weltevex.profile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.environment.Environment;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.DelegatingConnection;
import org.apache.guacamole.net.auth.DelegatingDirectory;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.properties.StringGuacamoleProperty;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

/**
 * SSH key files on the Guacamole host: the folder they must live in, the
 * check of one file, and the servers handed out without their key text.
 */
final class SshKeyFiles {

    /**
     * Connection parameters that carry key text or its passphrase. They never leave the server,
     * and a save that leaves them out keeps the stored ones.
     */
    static final List<String> KEY_PARAMETERS = Arrays.asList(
            "private-key", "passphrase", "sftp-private-key", "sftp-passphrase");

    /** No key file comes near this size. */
    static final long MAX_KEY_BYTES = 64 * 1024;

    private static final byte[] OPENSSH_MAGIC = "openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII);

    private SshKeyFiles() {}

    /** What a key file holds. */
    static final class Checked {
        final String format;
        final boolean encrypted;

        Checked(String format, boolean encrypted) {
            this.format = format;
            this.encrypted = encrypted;
        }
    }

    /** The folder key files must live in: ssh-key-directory, by default GUACAMOLE_HOME/ssh-keys. */
    static Path keyDir() throws GuacamoleException {
        Environment environment = LocalEnvironment.getInstance();
        String configured = environment.getProperty(new StringGuacamoleProperty() {
            public String getName() { return "ssh-key-directory"; }
        });
        File dir = configured == null ? new File(environment.getGuacamoleHome(), "ssh-keys") : new File(configured);
        return dir.toPath().toAbsolutePath().normalize();
    }

    /**
     * Checks that the path names a readable private key inside keyDir(). A relative path is taken
     * inside keyDir(), and symbolic links are followed before the folder is compared.
     */
    static Checked check(String path) throws GuacamoleException {
        if (path == null || path.trim().isEmpty())
            throw new GuacamoleClientException("No path given.");

        Path dir = keyDir();
        Path file;
        try {
            file = dir.resolve(path.trim()).normalize();
        } catch (InvalidPathException e) {
            throw new GuacamoleClientException("The path isn't valid.");
        }

        try {
            Path realDir = Files.exists(dir) ? dir.toRealPath() : dir;
            Path real = Files.exists(file) ? file.toRealPath() : file;
            if (!real.startsWith(realDir))
                throw new GuacamoleClientException("The file must be in " + dir + ".");
            if (!Files.exists(real))
                throw new GuacamoleClientException("There's no such file.");
            if (!Files.isRegularFile(real))
                throw new GuacamoleClientException("This isn't a regular file.");
            if (!Files.isReadable(real))
                throw new GuacamoleClientException("Guacamole can't read this file.");
            if (Files.size(real) > MAX_KEY_BYTES)
                throw new GuacamoleClientException("The file is too large to be a key.");
            return read(new String(Files.readAllBytes(real), StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new GuacamoleClientException("Guacamole can't read this file.");
        }
    }

    /** The key format from the file's armour line, and whether a passphrase protects it. */
    private static Checked read(String text) throws GuacamoleClientException {
        String body = text.trim();
        if (body.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"))
            return new Checked("OpenSSH", !"none".equals(opensshCipher(body)));
        if (body.startsWith("-----BEGIN RSA PRIVATE KEY-----"))
            return new Checked("PEM RSA", body.contains("Proc-Type: 4,ENCRYPTED"));
        if (body.startsWith("-----BEGIN EC PRIVATE KEY-----"))
            return new Checked("PEM EC", body.contains("Proc-Type: 4,ENCRYPTED"));
        if (body.startsWith("-----BEGIN DSA PRIVATE KEY-----"))
            return new Checked("PEM DSA", body.contains("Proc-Type: 4,ENCRYPTED"));
        if (body.startsWith("-----BEGIN PRIVATE KEY-----"))
            return new Checked("PKCS#8", false);
        if (body.startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"))
            return new Checked("PKCS#8", true);
        throw new GuacamoleClientException("This isn't a private key file.");
    }

    /**
     * The cipher name of an OpenSSH key: the string that follows the "openssh-key-v1" magic in
     * the base64 body.
     */
    private static String opensshCipher(String armoured) throws GuacamoleClientException {
        String base64 = armoured.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(base64));
            byte[] magic = new byte[OPENSSH_MAGIC.length];
            key.get(magic);
            byte[] cipher = new byte[key.getInt()];
            key.get(cipher);
            if (!Arrays.equals(magic, OPENSSH_MAGIC))
                throw new IllegalArgumentException("no OpenSSH magic");
            return new String(cipher, StandardCharsets.US_ASCII);
        } catch (RuntimeException e) {
            throw new GuacamoleClientException("This OpenSSH key file is damaged.");
        }
    }

    /** The connection a stripped copy stands for, or the connection itself. */
    private static Connection unwrap(Connection connection) {
        return connection instanceof Stripped ? ((Stripped) connection).delegate() : connection;
    }

    /** A connection whose configuration is handed out without the key parameters. */
    private static final class Stripped extends DelegatingConnection {

        Stripped(Connection connection) {
            super(connection);
        }

        Connection delegate() {
            return getDelegateConnection();
        }

        @Override
        public GuacamoleConfiguration getConfiguration() {
            GuacamoleConfiguration stored = super.getConfiguration();
            if (stored == null)
                return null;
            GuacamoleConfiguration copy = new GuacamoleConfiguration(stored);
            for (String name : KEY_PARAMETERS)
                copy.unsetParameter(name);
            return copy;
        }
    }

    /**
     * Hands out the directory's connections without their key text. A save passes the delegate's
     * own connection on, with each key parameter it leaves out kept at its stored value.
     */
    static Directory<Connection> wrap(Directory<Connection> directory) {
        return new DelegatingDirectory<Connection>(directory) {

            @Override
            public Connection get(String identifier) throws GuacamoleException {
                Connection connection = super.get(identifier);
                return connection == null ? null : new Stripped(connection);
            }

            @Override
            public Collection<Connection> getAll(Collection<String> identifiers) throws GuacamoleException {
                List<Connection> stripped = new ArrayList<>();
                for (Connection connection : super.getAll(identifiers))
                    stripped.add(connection == null ? null : new Stripped(connection));
                return stripped;
            }

            @Override
            public void add(Connection object) throws GuacamoleException {
                super.add(unwrap(object));
            }

            @Override
            public void update(Connection object) throws GuacamoleException {
                Connection own = unwrap(object);
                GuacamoleConfiguration incoming = own.getConfiguration();
                Connection stored = own.getIdentifier() == null ? null : super.get(own.getIdentifier());
                if (incoming != null && stored != null && stored.getConfiguration() != null) {
                    for (String name : KEY_PARAMETERS) {
                        String value = stored.getConfiguration().getParameter(name);
                        if (incoming.getParameter(name) == null && value != null)
                            incoming.setParameter(name, value);
                    }
                    own.setConfiguration(incoming);
                }
                super.update(own);
            }
        };
    }
}
