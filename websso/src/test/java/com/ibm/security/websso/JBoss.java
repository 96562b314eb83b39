/*
 * Plays the part of the JBoss container for tests of the login module. Loading the class registers
 * two JBoss instances as JACC PolicyContext handlers, one for the web request key and one for the
 * subject key. Both instances answer from the static fields request and subject, so a test must
 * set these before the code under test looks them up. request and creds build the inputs a
 * WebSEAL-fronted request would carry. login runs TAMLoginModule through an in-memory JAAS
 * configuration. caller and roles then read the Group principals that the login leaves in the
 * Subject.
 */
package com.ibm.security.websso;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.PolicyContextHandler;
import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

/** Joins the plug-in as JBoss does, for the tests: PolicyContext handlers and a JAAS login. */
public final class JBoss implements PolicyContextHandler {
    /**
     * For this key getContext returns the static subject; for every other key it returns the
     * static request.
     */
    static final String SUBJECT_KEY = "javax.security.auth.Subject.container";
    /**
     * Static and JVM-wide, so every handler lookup, in any test, sees the value that was assigned
     * last.
     */
    static HttpServletRequest request;
    static Subject subject;

    static {
        // Runs once, at class initialization. The true flag replaces any handler already
        // registered for the key. A PolicyContextException makes class initialization fail.
        try {
            PolicyContext.registerHandler(TAMLoginModule.WEB_REQUEST_KEY, new JBoss(), true);
            PolicyContext.registerHandler(SUBJECT_KEY, new JBoss(), true);
        } catch (PolicyContextException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request carrying the headers, given as name, value, name, value... */
    public static HttpServletRequest request(String... headers) {
        // Names are lower-cased here and again in getHeader, so lookups ignore case:
        // request("IV-USER", "alice").getHeader("iv-user") gives "alice". If a name repeats, the
        // later value wins. An odd number of arguments throws ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i].toLowerCase(), headers[i + 1]);
        }
        // Every method other than getHeader and toString returns null. A method with a primitive
        // return type therefore fails when the proxy unboxes that null.
        return (HttpServletRequest) Proxy.newProxyInstance(JBoss.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getHeader")
                        ? map.get(((String) args[0]).toLowerCase()) : method.getName().equals("toString") ? map.toString() : null);
    }

    /** Basic credentials of WebSEAL's trust login. */
    static String basic(String password) {
        // For example, basic("pw") gives "Basic " followed by the Base64 of "webseal:pw". The user
        // webseal matches the default loginID in login.
        return "Basic " + Base64.getEncoder().encodeToString(("webseal:" + password).getBytes());
    }

    /** An iv-creds header value: "Version=1, " and the Base64 of the credential's DER. */
    public static String creds(String user, String... groups) throws Exception {
        // With no groups, the AZN_CRED_GROUPS attribute holds an empty SEQUENCE.
        DERUTF8String[] values = new DERUTF8String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            values[i] = new DERUTF8String(groups[i]);
        }
        DERSequence name = new DERSequence(new ASN1Encodable[] { new DERUTF8String("AZN_CRED_PRINCIPAL_NAME"),
                new DERSequence(new DERUTF8String(user)) });
        DERSequence groupList = new DERSequence(new ASN1Encodable[] { new DERUTF8String("AZN_CRED_GROUPS"),
                new DERSequence(values) });
        // The chain holds exactly one principal, whose attributes are the name attribute first and
        // then the groups attribute.
        DERSequence chain = new DERSequence(new DERSequence(new ASN1Encodable[] { name, groupList }));
        return "Version=1, " + Base64.getEncoder().encodeToString(chain.getEncoded());
    }

    /** Logs in through TAMLoginModule with the trust options, overridden by the given name, value pairs. */
    static Subject login(HttpServletRequest req, String... options) throws LoginException {
        // Options are put after the defaults, so a pair such as "loginID", "other" overrides the
        // default.
        Map<String, String> map = new HashMap<String, String>();
        map.put("idType", "iv-user");
        map.put("loginID", "webseal");
        map.put("pdconfig", "file:registry.properties");
        for (int i = 0; i < options.length; i += 2) {
            map.put(options[i], options[i + 1]);
        }
        // This is set before the login, so a lookup of the request key during the login returns
        // req.
        request = req;
        // Ignores the requested name and returns a single REQUIRED TAMLoginModule entry with these
        // options, so no JAAS configuration file is needed.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(TAMLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, map) };
            }
        };
        Subject s = new Subject();
        // No CallbackHandler is given. A failed login throws LoginException and the Subject is not
        // returned.
        new LoginContext("websso", s, null, config).login();
        return s;
    }

    /** The caller: the member of the Subject's CallerPrincipal group. */
    static Principal caller(Subject s) {
        // Only the first member is returned. A missing group leads to a NullPointerException; an
        // empty group throws NoSuchElementException.
        return group(s, "CallerPrincipal").members().nextElement();
    }

    /** The names in the Subject's Roles group. */
    static Set<String> roles(Subject s) {
        // The TreeSet returns the names sorted, with duplicates removed. A Subject without a Roles
        // group causes a NullPointerException.
        Set<String> names = new TreeSet<String>();
        for (Principal role : Collections.list(group(s, "Roles").members())) {
            names.add(role.getName());
        }
        return names;
    }

    /**
     * Returns the first Group with a matching name, or null when there is none.
     */
    private static Group group(Subject s, String name) {
        for (Group g : s.getPrincipals(Group.class)) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    @Override
    public Object getContext(String key, Object data) {
        // The data argument is ignored, so the result does not depend on the data given to
        // PolicyContext.setHandlerData.
        return key.equals(SUBJECT_KEY) ? subject : request;
    }

    @Override
    public String[] getKeys() {
        return new String[] { TAMLoginModule.WEB_REQUEST_KEY, SUBJECT_KEY };
    }

    @Override
    public boolean supports(String key) {
        return key.equals(SUBJECT_KEY) || key.equals(TAMLoginModule.WEB_REQUEST_KEY);
    }
}
