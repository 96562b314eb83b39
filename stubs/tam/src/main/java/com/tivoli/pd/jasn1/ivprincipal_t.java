/* Stand-in for TAM's decoded credential principal: its attribute list. */
package com.tivoli.pd.jasn1;

import org.bouncycastle.asn1.ASN1Sequence;

public class ivprincipal_t {
    private final ASN1Value attrs;

    ivprincipal_t(ASN1Sequence der) {
        attrs = new ASN1Value(new attrlist_t(der));
    }

    public ASN1Value attrs() {
        return attrs;
    }
}
