/*
 * Stand-in for TAM's credential decoder: a WebSEAL credential's DER, here
 * chain = SEQUENCE OF principal; principal = SEQUENCE OF attr;
 * attr = SEQUENCE { UTF8String name, SEQUENCE OF UTF8String values }.
 * Bouncy Castle reads the DER.
 */
package com.tivoli.pd.jasn1;

import com.tivoli.pd.jutil.PDException;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;

public class ivprincipal_chain_t {
    private final PDVector principals = new PDVector();

    public ivprincipal_chain_t() throws ClassNotFoundException {
    }

    public void decode(InputStream in) throws PDException {
        try (ASN1InputStream der = new ASN1InputStream(in)) {
            for (ASN1Encodable principal : ASN1Sequence.getInstance(der.readObject())) {
                principals.add(new ivprincipal_t(ASN1Sequence.getInstance(principal)));
            }
        } catch (IOException | RuntimeException e) {
            throw new PDException("The principal chain cannot be decoded: " + e);
        }
    }

    public PDVector principal_list() {
        return principals;
    }
}
