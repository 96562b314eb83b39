/* Stand-in for TAM's decoded credential attribute: a name and its values. */
package com.tivoli.pd.jasn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;

public class attr_t {
    private final ASN1Value name;
    private final PDVector values = new PDVector();

    attr_t(ASN1Sequence der) {
        name = new ASN1Value(ASN1UTF8String.getInstance(der.getObjectAt(0)).getString());
        for (ASN1Encodable value : ASN1Sequence.getInstance(der.getObjectAt(1))) {
            values.add(new value_t(ASN1UTF8String.getInstance(value).getString()));
        }
    }

    public ASN1Value attr_name() {
        return name;
    }

    public PDVector value_list() {
        return values;
    }
}
