package com.weltevex.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.net.auth.credentials.GuacamoleInvalidCredentialsException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The self-service and the admin two-factor reset. */
class MfaTest {

    /** Base32 of the bytes in KEY. */
    private static final String SECRET = "JBSWY3DPEHPK3PXP";
    private static final byte[] KEY = { 0x48, 0x65, 0x6C, 0x6C, 0x6F, 0x21, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF };

    @BeforeEach
    void reset() throws Exception {
        Host.reset();
    }

    /** The six-digit code an authenticator shows now (RFC 6238, HMAC-SHA1, 30 s). */
    private static String code() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        int offset = hash[hash.length - 1] & 0xF;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
    }

    /** A user with password "secret" and a confirmed authenticator. */
    private static void enrolled(String name) throws Exception {
        Host.user(name, "secret");
        for (String[] attribute : new String[][] { { MfaResource.TOTP_SECRET, SECRET }, { MfaResource.TOTP_CONFIRMED, "true" } })
            Host.sql("INSERT INTO guacamole_user_attribute SELECT u.user_id, ?, ? FROM guacamole_user u"
                    + " JOIN guacamole_entity e ON e.entity_id = u.entity_id WHERE e.name = ?", attribute[0], attribute[1], name);
    }

    private static List<String> totpRows(String name) throws Exception {
        return Host.column("SELECT a.attribute_name FROM guacamole_user_attribute a JOIN guacamole_user u"
                + " ON u.user_id = a.user_id JOIN guacamole_entity e ON e.entity_id = u.entity_id WHERE e.name = ?", name);
    }

    private static MfaResource.SelfReset attempt(String password, String code) {
        MfaResource.SelfReset request = new MfaResource.SelfReset();
        request.password = password;
        request.code = code;
        return request;
    }

    private static MfaResource.UserReset user(String name) {
        MfaResource.UserReset request = new MfaResource.UserReset();
        request.username = name;
        return request;
    }

    @Test
    void selfResetWithPasswordAndCurrentCode() throws Exception {
        enrolled("dora@example.com");
        MfaResource mfa = Host.resource(Host.signIn("dora@example.com", "secret")).mfa();

        assertThrows(GuacamoleSecurityException.class, () -> mfa.resetSelf(attempt("wrong", code())));
        assertThrows(GuacamoleClientException.class, () -> mfa.resetSelf(attempt("secret", " ")));
        assertEquals(2, totpRows("dora@example.com").size());

        String spaced = code().substring(0, 3) + " " + code().substring(3);
        assertTrue(mfa.resetSelf(attempt("secret", spaced)).reset);
        assertTrue(totpRows("dora@example.com").isEmpty());
        // Nothing is left to reset.
        assertThrows(GuacamoleClientException.class, () -> mfa.resetSelf(attempt("secret", code())));
    }

    @Test
    void fiveWrongTriesLockTheSelfReset() throws Exception {
        enrolled("eve@example.com");
        MfaResource mfa = Host.resource(Host.signIn("eve@example.com", "secret")).mfa();
        for (int i = 0; i < 5; i++)
            assertThrows(GuacamoleSecurityException.class, () -> mfa.resetSelf(attempt("secret", "000000x")));

        GuacamoleSecurityException locked = assertThrows(GuacamoleSecurityException.class,
                () -> mfa.resetSelf(attempt("secret", code())));
        assertEquals("Too many wrong attempts. Try again in 15 minutes.", locked.getMessage());
        assertEquals(2, totpRows("eve@example.com").size());
    }

    @Test
    void wrongTriesSentTogetherStillLockAfterFive() throws Exception {
        enrolled("hal@example.com");
        MfaResource mfa = Host.resource(Host.signIn("hal@example.com", "secret")).mfa();
        ExecutorService pool = Executors.newFixedThreadPool(10);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<String>> answers = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            answers.add(pool.submit(() -> {
                start.await();
                return assertThrows(GuacamoleSecurityException.class, () -> mfa.resetSelf(attempt("wrong", code())))
                        .getMessage();
            }));
        start.countDown();
        int locked = 0;
        for (Future<String> answer : answers)
            if (answer.get().startsWith("Too many"))
                locked++;
        pool.shutdown();
        assertEquals(5, locked);
    }

    @Test
    void adminResetSetsAnExpiredTemporaryPassword() throws Exception {
        enrolled("finn@example.com");
        Host.user("gil@example.com", "secret");
        MfaResource admin = Host.resource(Host.signIn("guacadmin", "guacadmin")).mfa();

        MfaResource.Result result = admin.resetUser(user(" finn@example.com "));
        assertTrue(totpRows("finn@example.com").isEmpty());
        assertThrows(GuacamoleInvalidCredentialsException.class, () -> Host.signIn("finn@example.com", "secret"));
        assertThrows(GuacamoleInvalidCredentialsException.class,
                () -> Host.signIn("finn@example.com", result.temporaryPassword));
        Host.signIn("finn@example.com", result.temporaryPassword, "new-password", "mine", "confirm-new-password", "mine");
        Host.signIn("finn@example.com", "mine");

        assertThrows(GuacamoleClientException.class, () -> admin.resetUser(user("guacadmin")));
        assertThrows(GuacamoleClientException.class, () -> admin.resetUser(user("nobody@example.com")));
        MfaResource nonAdmin = Host.resource(Host.signIn("gil@example.com", "secret")).mfa();
        assertThrows(GuacamoleSecurityException.class, () -> nonAdmin.resetUser(user("finn@example.com")));
    }
}
