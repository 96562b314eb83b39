package com.ibm.security.websso;

import static com.ibm.security.websso.JBoss.basic;
import static com.ibm.security.websso.JBoss.login;
import static com.ibm.security.websso.JBoss.request;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/** The WebSEAL password cache is static: this class runs in a JVM of its own. */
class PasswordCacheTest {

    @Test
    void cachedPasswordServesUntilItExpiresThenTamIsAskedAgain() throws Exception {
        // This first login puts the trust password into the cache, with ssoPwdExpiry "1".
        login(request("iv-user", "alice", "Authorization", basic("trust")), "ssoPwdExpiry", "1");

        // TAM now knows another password for webseal, the cache still the old one
        String[] changed = { "ssoPwdExpiry", "1", "pdconfig", "file:registry-changed.properties" };
        // Still accepted with the old password, because the cache answers before the changed
        // registry is read.
        login(request("iv-user", "alice", "Authorization", basic("trust")), changed);
        assertThrows(LoginException.class, () -> login(request("iv-user", "alice", "Authorization", basic("changed")), changed));

        // 1100 ms is past an expiry of "1" read as one second; a shorter wait leaves the old
        // password cached.
        Thread.sleep(1100);
        assertThrows(LoginException.class, () -> login(request("iv-user", "alice", "Authorization", basic("trust")), changed));
        login(request("iv-user", "alice", "Authorization", basic("changed")), changed);
    }
}
