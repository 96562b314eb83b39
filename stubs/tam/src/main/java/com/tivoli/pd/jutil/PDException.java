/* Stand-in for TAM's PDException: a failure reported by the TAM runtime stand-in. */
package com.tivoli.pd.jutil;

public class PDException extends Exception {

    public PDException(String message) {
        super(message);
    }
}
