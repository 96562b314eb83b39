/* Stand-in for the holders of TAM's decoded ASN.1 fields: a structure (getObj) or a string (getVal). */
package com.tivoli.pd.jasn1;

public class ASN1Value {
    private final Object value;

    ASN1Value(Object value) {
        this.value = value;
    }

    public Object getObj() {
        return value;
    }

    public String getVal() {
        return (String) value;
    }
}
