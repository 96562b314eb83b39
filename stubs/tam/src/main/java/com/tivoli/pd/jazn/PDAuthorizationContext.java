/*
 * Stand-in for TAM's PDAuthorizationContext. In place of a TAM policy server it holds the registry:
 * a Java properties file of users, groups, base roles and JACC policy (see README), read from a URL.
 */
package com.tivoli.pd.jazn;

import com.tivoli.pd.jutil.PDException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class PDAuthorizationContext {
    private final Properties registry = new Properties();

    public PDAuthorizationContext(URL url) throws PDException {
        try (InputStream in = url.openStream()) {
            registry.load(in);
        } catch (IOException e) {
            throw new PDException("The registry " + url + " cannot be read: " + e);
        }
    }

    public Properties getRegistry() {
        return registry;
    }

    /** The registry's value for key split at separator, trimmed; empty when there is none. */
    public List<String> getList(String key, String separator) {
        List<String> items = new ArrayList<String>();
        for (String item : registry.getProperty(key, "").split(separator)) {
            if (item.trim().length() > 0) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** Whether the name, or one of the groups, is listed as a member under key. */
    public boolean isMember(String key, String name, Collection<String> groups) {
        for (String member : getList(key, ",")) {
            if (member.equals(name) || groups.contains(member)) {
                return true;
            }
        }
        return false;
    }
}
