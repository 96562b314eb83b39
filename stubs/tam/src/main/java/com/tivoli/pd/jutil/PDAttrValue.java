/* Stand-in for TAM's PDAttrValue: one value of a credential attribute. */
package com.tivoli.pd.jutil;

public class PDAttrValue {
    private final Object value;

    public PDAttrValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
