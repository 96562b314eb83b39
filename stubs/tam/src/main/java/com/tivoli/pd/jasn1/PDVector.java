/* Stand-in for TAM's PDVector: the elements of a decoded ASN.1 SEQUENCE OF. */
package com.tivoli.pd.jasn1;

import java.util.ArrayList;

public class PDVector extends ArrayList<Object> {

    public int length() {
        return size();
    }
}
