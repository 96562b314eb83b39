/*
 * Stand-in for TAM's RtManager: base roles, and JACC access decisions from the registry's
 * policy.<contextId>.<role> and policy.<contextId>.unchecked grants.
 */
package com.tivoli.pd.as.rbpf;

import com.tivoli.pd.as.util.AmasException;
import com.tivoli.pd.as.util.AmasMessage;
import com.tivoli.pd.jazn.PDAuthorizationContext;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.security.jacc.PolicyContext;

public class RtManager {
    private final AmasSession session;

    RtManager(AmasSession session) {
        this.session = session;
    }

    public Role[] getBaseRoles() throws AmasException {
        List<Role> roles = new ArrayList<Role>();
        for (String key : session.getSessionContext().getRegistry().stringPropertyNames()) {
            if (key.startsWith("role.")) {
                roles.add(new Role(key));
            }
        }
        return roles.toArray(new Role[0]);
    }

    /** Whether an unchecked grant, or a grant of a role the principal is a member of, implies perm. */
    public boolean isAccessAllowed(Permission perm, String principal) throws AmasException {
        if (!session.handledPermissions.contains(perm.getClass())) {
            throw new AmasException(new AmasMessage(0, "no handler for " + perm.getClass().getName()));
        }
        PDAuthorizationContext ctx = session.getSessionContext();
        String policy = "policy." + PolicyContext.getContextID() + ".";
        List<String> grants = new ArrayList<String>(ctx.getList(policy + "unchecked", ";"));
        if (principal != null) {
            List<String> groups = ctx.getList("user." + principal + ".groups", ",");
            for (Role role : getBaseRoles()) {
                if (ctx.isMember(role.getId(), principal, groups)) {
                    grants.addAll(ctx.getList(policy + role.getRoleName(), ";"));
                }
            }
        }
        for (String grant : grants) {
            // <permission class> <name> [<actions>]
            String[] part = grant.split("\\s+");
            try {
                Permission granted = (Permission) Class.forName(part[0]).getConstructor(String.class, String.class)
                        .newInstance(part[1], part.length > 2 ? part[2] : null);
                if (granted.implies(perm)) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new AmasException(new AmasMessage(0, "bad grant " + grant + ": " + e));
            }
        }
        return false;
    }
}
