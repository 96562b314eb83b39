/* Stand-in for TAM's decoded credential attribute list. */
package com.tivoli.pd.jasn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public class attrlist_t {
    private final PDVector attrs = new PDVector();

    attrlist_t(ASN1Sequence der) {
        for (ASN1Encodable attr : der) {
            attrs.add(new attr_t(ASN1Sequence.getInstance(attr)));
        }
    }

    public PDVector attr_list() {
        return attrs;
    }
}
