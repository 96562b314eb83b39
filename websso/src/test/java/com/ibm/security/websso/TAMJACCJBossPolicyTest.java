/*
 * Exercises TAMJACCJBossPolicy as the JVM-wide Policy under the JACC context "test". Each check
 * builds a ProtectionDomain, sets the static subject, and asks Policy.getPolicy().implies. Web
 * resource permissions are decided for the subject's PDPrincipal. Other permissions and calls are
 * expected to reach the policy that was installed before. Because the policy and context ID are
 * set once for the whole class, a test that switches context must put "test" back before it
 * returns.
 */
package com.ibm.security.websso;

import static com.ibm.security.websso.JBoss.basic;
import static com.ibm.security.websso.JBoss.login;
import static com.ibm.security.websso.JBoss.request;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.PropertyPermission;

import javax.security.auth.Subject;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.WebResourcePermission;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The policy's session is static: this class runs in a JVM of its own. */
class TAMJACCJBossPolicyTest {
    /**
     * A code source with no location and no certificates, shared by every ProtectionDomain these
     * tests build.
     */
    private static final CodeSource CODE = new CodeSource(null, (Certificate[]) null);

    @BeforeAll
    static void install() throws Exception {
        // Installed once for the class, so every test asks the same policy instance.
        Policy.setPolicy(new TAMJACCJBossPolicy());
        PolicyContext.setContextID("test");
    }

    /**
     * The domain carries no principals, so the subject reaches the check only through the static
     * JBoss.subject field set first; a null subject stands for an unauthenticated caller.
     */
    private static boolean allowed(Subject subject, String path, String method) {
        JBoss.subject = subject;
        return Policy.getPolicy().implies(new ProtectionDomain(CODE, null), new WebResourcePermission(path, method));
    }

    @Test
    void tamDecidesForTheSubjectsPDPrincipal() throws Exception {
        Subject alice = login(request("iv-user", "alice", "Authorization", basic("trust")));
        Subject bob = login(request("iv-user", "bob", "Authorization", basic("trust")));

        assertTrue(allowed(alice, "/admin/users", "POST"));
        assertTrue(allowed(alice, "/app/home", "GET"), "through alice's group staff");
        assertFalse(allowed(bob, "/admin/users", "GET"));
        assertTrue(allowed(bob, "/app/home", "GET"));
        assertFalse(allowed(bob, "/app/home", "POST"));
    }

    @Test
    void withoutPDPrincipalOnlyUncheckedGrantsApply() throws Exception {
        // The iv-creds login with ssoPwdExpiry -1 yields a subject without a PDPrincipal, so only
        // grants that need no principal can match.
        Subject credsOnly = login(request("iv-creds", JBoss.creds("alice", "staff")), "ssoPwdExpiry", "-1");

        assertTrue(allowed(null, "/public/index.html", "GET"));
        assertFalse(allowed(null, "/app/home", "GET"));
        assertFalse(allowed(credsOnly, "/app/home", "GET"), "a SimplePrincipal is no PDPrincipal");
    }

    @Test
    void contextWithoutPolicyConfigurationIsRefused() {
        // "other" has no policy configuration, so even the public page must be refused; the
        // finally block restores "test" so later tests keep their setup.
        PolicyContext.setContextID("other");
        try {
            assertFalse(allowed(null, "/public/index.html", "GET"));
        } finally {
            PolicyContext.setContextID("test");
        }
    }

    @Test
    void otherPermissionsAndCallsGoToThePreviousPolicy() {
        ProtectionDomain domain = new ProtectionDomain(CODE, null);
        PropertyPermission javaVersion = new PropertyPermission("java.version", "read");

        // Property permissions are not web resource permissions, so the answers here come from the
        // policy that was in place before: java.version is readable and user.home is not.
        assertTrue(Policy.getPolicy().implies(domain, javaVersion));
        assertFalse(Policy.getPolicy().implies(domain, new PropertyPermission("user.home", "read")));
        assertTrue(Policy.getPolicy().getPermissions(CODE).implies(javaVersion));
        // Passes if refresh completes without throwing.
        Policy.getPolicy().refresh();
    }
}
