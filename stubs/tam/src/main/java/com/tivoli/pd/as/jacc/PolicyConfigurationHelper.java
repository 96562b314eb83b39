/* Stand-in for TAM's PolicyConfigurationHelper: whether the registry holds a policy for the current context id. */
package com.tivoli.pd.as.jacc;

import com.tivoli.pd.as.jacc.util.JACCException;
import com.tivoli.pd.as.rbpf.AmasSession;

import javax.security.jacc.PolicyContext;

public class PolicyConfigurationHelper {
    private final AmasSession session;

    public PolicyConfigurationHelper(AmasSession session) {
        this.session = session;
    }

    public boolean exists() throws JACCException {
        String prefix = "policy." + PolicyContext.getContextID() + ".";
        for (String key : session.getSessionContext().getRegistry().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
