/*
 * Tests the static SimpleAuth helpers, which read identity straight from request headers with no
 * TAM login. The name comes from iv-user or a named header, and roles from iv-groups. Name and
 * roles also come from the iv-creds credential, either whole or rebuilt from numbered iv-creds-N
 * segments as counted by iv-creds-segments.
 */
package com.ibm.security.websso.common;

import static com.ibm.security.websso.JBoss.creds;
import static com.ibm.security.websso.JBoss.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tivoli.pd.jutil.PDException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class SimpleAuthTest {

    @Test
    void nameAndRolesFromTheUserAndGroupsHeaders() {
        // The groups value mixes quotes, padding, a duplicate and empty items; the expected result
        // is two distinct names with quotes and spaces removed and blanks dropped.
        HttpServletRequest req = request("iv-user", "alice", "iv-groups", "\"staff\", admins ,\"staff\",,", "x-user", "bob");

        assertEquals("alice", SimpleAuth.getNameFromUser(req));
        assertEquals("bob", SimpleAuth.getNameFromUser(req, "x-user"));
        List<String> roles = SimpleAuth.getRolesFromGroups(req);
        assertEquals(Set.of("staff", "admins"), new HashSet<String>(roles));
        assertEquals(2, roles.size());
    }

    @Test
    void nameAndRolesFromTheCredential() throws Exception {
        HttpServletRequest req = request("iv-creds", creds("carol", "staff", "audit"));

        assertEquals("carol", SimpleAuth.getNameFromCreds(req));
        assertEquals(List.of("staff", "audit"), SimpleAuth.getRolesFromCreds(req));
        // With no iv-creds header the name is null, not an exception.
        assertNull(SimpleAuth.getNameFromCreds(request()));
        // Per its message, this credential has no groups, which gives an empty list rather than
        // null.
        assertEquals(List.of(), SimpleAuth.getRolesFromCreds(request("iv-creds",
                "Version=1, MCQwIjAgDBdBWk5fQ1JFRF9QUklOQ0lQQUxfTkFNRTAFDANib2I=")), "a credential without groups");
        // A Version=1 header whose payload is not a credential makes the parse throw PDException.
        assertThrows(PDException.class, () -> SimpleAuth.getNameFromCreds(request("iv-creds", "Version=1, bm90IGRlcg==")));
    }

    @Test
    void credentialStringWholeOrReassembledFromItsSegments() {
        assertEquals("Version=1, ABCD", SimpleAuth.extractCredsString(request("iv-creds", "Version=1, ABCD")));
        // Segments are joined in order 1 to 3 with nothing between them: "Version=1" + ", AB" +
        // "CD".
        assertEquals("Version=1, ABCD", SimpleAuth.extractCredsString(request("iv-creds-segments", "3", "iv-creds-1",
                "Version=1", "iv-creds-2", ", AB", "iv-creds-3", "CD")));
        // The count says 2 but segment 2 is missing, so null is returned rather than a partial
        // string.
        assertNull(SimpleAuth.extractCredsString(request("iv-creds-segments", "2", "iv-creds-1", "Version=1")));
        assertNull(SimpleAuth.extractCredsString(request()));
    }
}
