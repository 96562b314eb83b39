/* Stand-in for TAM's PDPermission: membership of a registry entry such as a base role. */
package com.tivoli.pd.jazn;

import com.tivoli.pd.jutil.PDAttrs;
import com.tivoli.pd.jutil.PDException;

public class PDPermission {
    private final String id;

    public PDPermission(PDAuthorizationContext ctx, String id, String action) {
        this.id = id;
    }

    /** Whether the principal's name or one of its groups is a member listed under this id. */
    public boolean implies(PDAuthorizationContext ctx, PDPrincipal principal, PDAttrs attrs, PDAttrs appAttrs)
            throws PDException {
        return ctx.isMember(id, principal.getName(), principal.groups);
    }
}
