/* Stand-in for TAM's message catalogue: a message is its id followed by its parameters. */
package com.tivoli.pd.as.nls;

import java.util.Arrays;

public class AmasMsgHelper {

    public static String formatMessage(int id, Object[] params) {
        return "AMAS" + id + (params == null ? "" : " " + Arrays.asList(params));
    }

    public static String formatSingleParamMessage(int id, String param) {
        return formatMessage(id, new Object[] { param });
    }

    public static String formatDoubleParamMessage(int id, String param1, String param2) {
        return formatMessage(id, new Object[] { param1, param2 });
    }
}
