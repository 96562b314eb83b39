/* Stand-in for TAM's JACCException: a failure of the JACC provider. */
package com.tivoli.pd.as.jacc.util;

import com.tivoli.pd.as.util.AmasMessage;

public class JACCException extends Exception {

    public JACCException(String message) {
        super(message);
    }

    public JACCException(AmasMessage message) {
        super(message.getMessageString());
    }
}
