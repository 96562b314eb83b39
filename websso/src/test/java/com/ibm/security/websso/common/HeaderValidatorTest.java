/*
 * Tests HeaderValidator.isValidRequest against fake requests. It checks the headers that
 * reqHdrList requires, the identity header or its -segments form, and, when via checking is on,
 * that via entries name a configured hostname and port. The helpers build a validator for iv-user
 * with checking on, and send iv-user "alice" with or without a via header. Later tests show how
 * viaDepth and ignoreProxy narrow the entries checked. The last test shows that two validators
 * used from four threads keep their own host lists.
 */
package com.ibm.security.websso.common;

import static com.ibm.security.websso.JBoss.request;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class HeaderValidatorTest {

    /**
     * A null ports value leaves the port unrestricted, as the anyPort case below relies on.
     */
    private static HeaderValidator validator(String hostnames, String ports) {
        HeaderValidator v = new HeaderValidator();
        v.setIdType("iv-user");
        v.setCheckViaHeader("true");
        v.setHostnames(hostnames);
        v.setPorts(ports);
        return v;
    }

    private static boolean valid(HeaderValidator v, String via) throws Exception {
        // A null via sends no via header at all, not an empty one.
        return via == null ? v.isValidRequest(request("iv-user", "alice")) : v.isValidRequest(request("iv-user", "alice", "via", via));
    }

    @Test
    void requiredIdHeadersMustAllBePresent() throws Exception {
        HeaderValidator v = new HeaderValidator();
        v.setIdType("iv-user");
        v.setReqHdrList("iv-groups, iv-remote-address");

        assertTrue(v.isValidRequest(request("iv-user", "a", "iv-groups", "g", "iv-remote-address", "10.0.0.1")));
        assertFalse(v.isValidRequest(request("iv-user", "a", "iv-groups", "g")));
        assertFalse(v.isValidRequest(request("iv-groups", "g", "iv-remote-address", "10.0.0.1")));
        // An iv-user-segments header satisfies the identity header requirement when iv-user itself
        // is absent.
        assertTrue(v.isValidRequest(request("iv-user-segments", "1", "iv-groups", "g", "iv-remote-address", "10.0.0.1")));
    }

    @Test
    void viaEntriesMustNameTrustedHostsAndPorts() throws Exception {
        HeaderValidator v = validator("ws1.example.com, ws2.example.com", "443");
        assertTrue(valid(v, "HTTP/1.1 ws2.example.com:443"));
        // Every entry must be trusted, and the hostname match ignores case, so WS2 matches ws2.
        assertTrue(valid(v, "HTTP/1.1 ws1.example.com:443, HTTP/1.1 WS2.example.com:443"));
        assertFalse(valid(v, "HTTP/1.1 ws1.example.com:80"));
        assertFalse(valid(v, "HTTP/1.1 evil.example.com:443"));
        assertFalse(valid(v, "ws1.example.com:443"), "an entry without protocol is malformed");
        assertFalse(valid(v, null), "trusted hosts are set, so a via header is required");

        // The empty item in "443,,8443" is skipped, and 8443 stays trusted.
        HeaderValidator typo = validator("ws1.example.com, ws2.example.com", "443,,8443");
        assertTrue(valid(typo, "HTTP/1.1 ws2.example.com:8443"), "an invalid port is skipped");

        HeaderValidator anyPort = validator("ws1.example.com", null);
        assertTrue(valid(anyPort, "HTTP/1.1 ws1.example.com:8443"));

        HeaderValidator unchecked = validator("ws1.example.com", "443");
        unchecked.setCheckViaHeader("false");
        assertTrue(valid(unchecked, "HTTP/1.1 evil.example.com:443"));
    }

    @Test
    void viaDepthAndIgnoreProxyLimitTheEntriesChecked() throws Exception {
        HeaderValidator v = validator("ws1.example.com", "443");
        String chain = "HTTP/1.1 client.example.com:80, HTTP/1.1 ws1.example.com:443";
        // With the default depth both entries are checked, and client.example.com fails. Depth 1
        // checks only the last entry, ws1:443, which passes. Depth 2 brings the client entry back
        // and fails again.
        assertFalse(valid(v, chain));
        v.setViaDepth("1");
        assertTrue(valid(v, chain));
        v.setViaDepth("2");
        assertFalse(valid(v, chain));

        HeaderValidator proxied = validator("ws1.example.com", "443");
        // The proxy entry after ws1 fails by default; ignoreProxy lets it pass.
        String throughProxy = "HTTP/1.1 ws1.example.com:443, HTTP/1.1 squid-proxy.example.com:3128";
        assertFalse(valid(proxied, throughProxy));
        proxied.setIgnoreProxy("true");
        assertTrue(valid(proxied, throughProxy));
    }

    @Test
    void concurrentChecksKeepEachValidatorsTrustedSources() throws Exception {
        // Two validators with different host lists. A check that read another validator's list
        // would fail, since ws3 is missing from one and ws9 from three.
        HeaderValidator three = validator("ws1.example.com, ws2.example.com, ws3.example.com", "443");
        HeaderValidator one = validator("ws9.example.com", "443");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            Future<?>[] runs = new Future<?>[4];
            for (int t = 0; t < runs.length; t++) {
                // Threads 0 and 2 check three against ws3, and threads 1 and 3 check one against
                // ws9, each 20000 times.
                HeaderValidator v = t % 2 == 0 ? three : one;
                String via = t % 2 == 0 ? "HTTP/1.1 ws3.example.com:443" : "HTTP/1.1 ws9.example.com:443";
                runs[t] = pool.submit(() -> {
                    for (int i = 0; i < 20000; i++) {
                        assertTrue(valid(v, via));
                    }
                    return null;
                });
            }
            for (Future<?> run : runs) {
                // get rethrows any assertion failure from a worker, wrapped in an
                // ExecutionException, so a failure in any thread fails the test.
                run.get();
            }
        } finally {
            pool.shutdown();
        }
    }
}
