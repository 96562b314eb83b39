/* Stand-in for TAM's RoleConfigurationHelper; the policy provider only constructs it. */
package com.tivoli.pd.as.jacc;

import com.tivoli.pd.as.rbpf.AmasSession;

public class RoleConfigurationHelper {

    public RoleConfigurationHelper(AmasSession session) {
    }
}
