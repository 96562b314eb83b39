/*
 * Drives the TAM login module through JBoss.login with a fake request and module options given as
 * name/value pairs. It checks the caller principal and the roles the module puts in the Subject.
 * Trust rests on three things: a basic Authorization header with the password "trust", an identity
 * header (iv-user or iv-creds), and, under VIA_CHECK, a via entry from webseal.example.com:443.
 * Roles come from the source named by buildRolesFrom, either PDPrincipal (the TAM groups) or JACC
 * (base roles). With ssoPwdExpiry -1 the name and roles are taken from the credential itself.
 */
package com.ibm.security.websso;

import static com.ibm.security.websso.JBoss.basic;
import static com.ibm.security.websso.JBoss.caller;
import static com.ibm.security.websso.JBoss.creds;
import static com.ibm.security.websso.JBoss.login;
import static com.ibm.security.websso.JBoss.request;
import static com.ibm.security.websso.JBoss.roles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.websso.common.RuntimeAuth;
import com.tivoli.pd.jazn.PDPrincipal;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class TAMLoginModuleTest {
    /**
     * Options that turn on via checking and trust only webseal.example.com on port 443.
     */
    private static final String[] VIA_CHECK = { "checkViaHeader", "true", "hostnames", "webseal.example.com", "ports", "443" };

    @Test
    void ivUserSignsInThroughTrustAssociation() throws Exception {
        Subject s = login(request("iv-user", "alice", "Authorization", basic("trust"), "via", "HTTP/1.1 webseal.example.com:443"),
                VIA_CHECK);

        Principal caller = caller(s);
        assertInstanceOf(PDPrincipal.class, caller);
        assertEquals("alice", caller.getName());
        assertEquals(Set.of(), roles(s), "no buildRolesFrom: no roles");
    }

    @Test
    void eachBrokenPartOfTheTrustFailsTheLogin() {
        String via = "HTTP/1.1 webseal.example.com:443";
        // A wrong password for the trust association fails the login even though every other part
        // is right.
        assertThrows(LoginException.class, () -> login(request("iv-user", "alice", "Authorization", basic("wrong"), "via", via), VIA_CHECK));
        // Without iv-user there is no identity to sign in.
        assertThrows(LoginException.class, () -> login(request("Authorization", basic("trust"), "via", via), VIA_CHECK));
        // Without the Authorization header the trust association cannot be proved.
        assertThrows(LoginException.class, () -> login(request("iv-user", "alice", "via", via), VIA_CHECK));
        // The via entry names a host outside the trusted list.
        assertThrows(LoginException.class, () -> login(request("iv-user", "alice", "Authorization", basic("trust"),
                "via", "HTTP/1.1 evil.example.com:443"), VIA_CHECK));
        // The trust is intact, but "nobody" is unknown to the registry.
        assertThrows(LoginException.class, () -> login(request("iv-user", "nobody", "Authorization", basic("trust"), "via", via),
                VIA_CHECK));
        // The reqHdrList option demands iv-groups, which this request lacks.
        assertThrows(LoginException.class, () -> login(request("iv-user", "alice", "Authorization", basic("trust")), "reqHdrList",
                "iv-groups"));

        // RuntimeAuth is called directly with a config URL naming a file that does not exist; the
        // exception message must name that file so the cause can be found.
        RuntimeAuth noRegistry = new RuntimeAuth();
        noRegistry.setIDType("iv-user");
        noRegistry.setLoginID("webseal");
        noRegistry.setConfigURL("file:missing.properties");
        Exception e = assertThrows(Exception.class, () -> noRegistry.getPrincipal(request("iv-user", "alice", "Authorization",
                basic("trust"))));
        assertTrue(e.getMessage().contains("missing.properties"), "the cause is reported: " + e.getMessage());
    }

    @Test
    void ivCredsSignsInWholeOrFromSegments() throws Exception {
        String creds = creds("carol", "staff");
        // Splits the credential into two halves, sent as iv-creds-1 and iv-creds-2 with a count of
        // 2; a 10-character credential gives the halves [0,5) and [5,10), joined in that order.
        int half = creds.length() / 2;

        Subject whole = login(request("iv-creds", creds, "Authorization", basic("trust")), "idType", "iv-creds");
        Subject split = login(request("iv-creds-segments", "2", "iv-creds-1", creds.substring(0, half), "iv-creds-2",
                creds.substring(half), "Authorization", basic("trust")), "idType", "iv-creds");

        assertEquals("carol", caller(whole).getName());
        assertInstanceOf(PDPrincipal.class, caller(split));
        assertEquals("carol", caller(split).getName());
        // The count claims two segments but only the first is sent, so no whole credential can be
        // rebuilt.
        assertThrows(LoginException.class, () -> login(request("iv-creds-segments", "2", "iv-creds-1", creds.substring(0, half),
                "Authorization", basic("trust")), "idType", "iv-creds"));
        // The header has the Version=1 form, but its payload does not parse as a credential.
        assertThrows(LoginException.class, () -> login(request("iv-creds", "Version=1, bm90IGRlcg==", "Authorization",
                basic("trust")), "idType", "iv-creds"));
    }

    @Test
    void rolesFromPDPrincipalAreTheTamGroups() throws Exception {
        Subject registryUser = login(request("iv-user", "alice", "Authorization", basic("trust")), "buildRolesFrom", "PDPrincipal");
        Subject credsUser = login(request("iv-creds", creds("carol", "staff", "audit"), "Authorization", basic("trust")),
                "idType", "iv-creds", "buildRolesFrom", "PDPrincipal");

        assertEquals(Set.of("staff"), roles(registryUser));
        assertEquals(Set.of("staff", "audit"), roles(credsUser));
    }

    @Test
    void rolesFromJaccAreTheBaseRolesOfTheUser() throws Exception {
        // The policy is only constructed, not installed with Policy.setPolicy, before the
        // JACC-based logins below.
        new TAMJACCJBossPolicy();

        Subject alice = login(request("iv-user", "alice", "Authorization", basic("trust")), "buildRolesFrom", "JACC");
        Subject bob = login(request("iv-user", "bob", "Authorization", basic("trust")), "buildRolesFrom", "JACC");

        assertEquals(Set.of("admin", "employee"), roles(alice));
        assertEquals(Set.of("employee"), roles(bob));
    }

    @Test
    void credentialOnlyModeTakesNameAndRolesFromTheCredential() throws Exception {
        // No Authorization header is sent and loginID is "nobody", yet the login succeeds, because
        // with ssoPwdExpiry -1 the name and roles are read from the credential alone.
        Subject s = login(request("iv-creds", creds("carol", "staff", "audit")), "ssoPwdExpiry", "-1", "loginID", "nobody");

        assertEquals("carol", caller(s).getName());
        assertEquals(Set.of("staff", "audit"), roles(s));
    }
}
