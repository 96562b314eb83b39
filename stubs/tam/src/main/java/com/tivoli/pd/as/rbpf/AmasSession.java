/*
 * Stand-in for TAM's AmasSession: the session with the access manager, here with the registry
 * that the property pdconfig (a URL) names, and the JACC permission classes that have a handler.
 */
package com.tivoli.pd.as.rbpf;

import com.tivoli.pd.as.util.AmasException;
import com.tivoli.pd.as.util.AmasMessage;
import com.tivoli.pd.jazn.PDAuthorizationContext;
import com.tivoli.pd.jras.pdjlog.jlog.LogManager;

import java.net.URL;
import java.security.Permission;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class AmasSession {
    private final PDAuthorizationContext context;
    final Set<Class<?>> handledPermissions = new HashSet<Class<?>>();

    private AmasSession(PDAuthorizationContext context) {
        this.context = context;
    }

    public static AmasSession create(Properties props) throws AmasException {
        try {
            return new AmasSession(new PDAuthorizationContext(new URL(props.getProperty("pdconfig"))));
        } catch (Exception e) {
            throw new AmasException(new AmasMessage(0, "pdconfig " + props.getProperty("pdconfig") + ": " + e));
        }
    }

    public PDAuthorizationContext getSessionContext() {
        return context;
    }

    public String getAMActionString() {
        return "i";
    }

    public RtManager getRtManager() {
        return new RtManager(this);
    }

    public LogManager getLogManager() {
        return new LogManager();
    }

    /** Records each key's Permission class as one that has a handler. */
    public void registerResourceHandlerClasses(Properties handlers) throws AmasException {
        for (String name : handlers.stringPropertyNames()) {
            try {
                handledPermissions.add(Class.forName(name).asSubclass(Permission.class));
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new AmasException(new AmasMessage(0, "no Permission class " + name));
            }
        }
    }
}
