/* Stand-in for TAM's JACCUtil. */
package com.tivoli.pd.as.jacc.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.Properties;

public class JACCUtil {

    public static Properties loadPropertiesFromClasspath(String name) throws IOException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name + " is not on the classpath");
        }
        Properties props = new Properties();
        try (InputStream stream = in) {
            props.load(stream);
        }
        return props;
    }

    /** Whether p is one of javax.security.jacc's permission classes. */
    public static boolean isJACCPermission(Permission p) {
        return p != null && p.getClass().getName().startsWith("javax.security.jacc.");
    }
}
