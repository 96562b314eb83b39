/*
 * Stand-in for JBoss, the host that loads this plug-in; it does JBoss's part and no more.
 * It installs the JACC policy named by javax.security.jacc.policy.provider and serves HTTP on
 * 127.0.0.1 through embedded Jetty. For each request it sets the JACC context id, hands the request
 * and then the Subject out through PolicyContext, runs the JAAS login of the security domain
 * (java.security.auth.login.config) and asks the Policy for the request's WebResourcePermission:
 * 200 with the caller and its roles, 401 with the login's message, 403 when signed in and refused.
 * Settings, as system properties: jboss.port (8080), jboss.contextId (websso), jboss.domain (websso).
 */
package standin.jboss;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextHandler;
import javax.security.jacc.WebResourcePermission;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class JBossHost extends AbstractHandler implements PolicyContextHandler {
    private static final String REQUEST_KEY = "javax.servlet.http.HttpServletRequest";
    private static final String SUBJECT_KEY = "javax.security.auth.Subject.container";

    public static void main(String[] args) throws Exception {
        String provider = System.getProperty("javax.security.jacc.policy.provider");
        Policy.setPolicy((Policy) Class.forName(provider).getDeclaredConstructor().newInstance());
        JBossHost host = new JBossHost();
        PolicyContext.registerHandler(REQUEST_KEY, host, true);
        PolicyContext.registerHandler(SUBJECT_KEY, host, true);
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("jboss.port", 8080)));
        server.setHandler(host);
        server.start();
        server.join();
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        base.setHandled(true);
        PolicyContext.setContextID(System.getProperty("jboss.contextId", "websso"));
        PolicyContext.setHandlerData(request);
        Subject subject = new Subject();
        String failure = null;
        try {
            new LoginContext(System.getProperty("jboss.domain", "websso"), subject).login();
            request.setAttribute(SUBJECT_KEY, subject);
        } catch (LoginException e) {
            failure = e.getMessage();
            subject = new Subject();
        }
        ProtectionDomain domain = new ProtectionDomain(null, null, null, subject.getPrincipals().toArray(new Principal[0]));
        boolean allowed = Policy.getPolicy().implies(domain, new WebResourcePermission(request));

        response.setContentType("text/plain");
        if (allowed) {
            List<String> callers = members(subject, "CallerPrincipal");
            response.getWriter().println("caller: " + (callers.isEmpty() ? "unauthenticated" : callers.get(0)));
            response.getWriter().println("roles: " + members(subject, "Roles"));
        } else if (failure != null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().println(failure);
        } else {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().println("forbidden");
        }
    }

    private static List<String> members(Subject subject, String group) {
        List<String> names = new ArrayList<String>();
        for (Group g : subject.getPrincipals(Group.class)) {
            if (g.getName().equals(group)) {
                for (Principal member : Collections.list(g.members())) {
                    names.add(member.getName());
                }
            }
        }
        return names;
    }

    @Override
    public Object getContext(String key, Object data) {
        HttpServletRequest request = (HttpServletRequest) data;
        return key.equals(REQUEST_KEY) ? request : request.getAttribute(SUBJECT_KEY);
    }

    @Override
    public String[] getKeys() {
        return new String[] { REQUEST_KEY, SUBJECT_KEY };
    }

    @Override
    public boolean supports(String key) {
        return key.equals(REQUEST_KEY) || key.equals(SUBJECT_KEY);
    }
}
