/* Stand-in for TAM's base role: a registry entry role.<name> listing its members. */
package com.tivoli.pd.as.rbpf;

public class Role {
    private final String id;

    Role(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getRoleName() {
        return id.substring("role.".length());
    }
}
