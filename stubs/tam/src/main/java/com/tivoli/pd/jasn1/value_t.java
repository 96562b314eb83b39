/* Stand-in for TAM's decoded credential attribute value, a UTF-8 string. */
package com.tivoli.pd.jasn1;

public class value_t {
    private final ASN1Value utf8val;

    value_t(String value) {
        utf8val = new ASN1Value(value);
    }

    public ASN1Value utf8val() {
        return utf8val;
    }
}
