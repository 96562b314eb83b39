/* Stand-in for TAM's AmasMessage: a message id with its parameters. */
package com.tivoli.pd.as.util;

import com.tivoli.pd.as.nls.AmasMsgHelper;

public class AmasMessage {
    private final String text;

    public AmasMessage(int id, String param) {
        this(id, new Object[] { param });
    }

    public AmasMessage(int id, Object[] params) {
        text = AmasMsgHelper.formatMessage(id, params);
    }

    public String getMessageString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
