/* Stand-in for TAM's AmasException: a failure of the access manager runtime stand-in. */
package com.tivoli.pd.as.util;

public class AmasException extends Exception {
    private final AmasMessage message;

    public AmasException(AmasMessage message) {
        super(message.getMessageString());
        this.message = message;
    }

    public AmasMessage getAmasMessage() {
        return message;
    }
}
