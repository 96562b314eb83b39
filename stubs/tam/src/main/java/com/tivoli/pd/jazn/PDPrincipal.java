/*
 * Stand-in for TAM's PDPrincipal: a user signed in at, or looked up in, the registry of
 * PDAuthorizationContext, or read from a WebSEAL iv-creds credential.
 */
package com.tivoli.pd.jazn;

import com.tivoli.pd.jasn1.attr_t;
import com.tivoli.pd.jasn1.attrlist_t;
import com.tivoli.pd.jasn1.ivprincipal_chain_t;
import com.tivoli.pd.jasn1.ivprincipal_t;
import com.tivoli.pd.jasn1.value_t;
import com.tivoli.pd.jutil.PDAttrValue;
import com.tivoli.pd.jutil.PDAttrs;
import com.tivoli.pd.jutil.PDException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class PDPrincipal implements Principal {
    private String name;
    final List<String> groups = new ArrayList<String>();

    /** Signs the user in with the password. */
    public PDPrincipal(PDAuthorizationContext ctx, String name, char[] password) throws PDException {
        this(ctx, name);
        if (!new String(password).equals(ctx.getRegistry().getProperty("user." + name + ".password"))) {
            throw new PDException("Wrong password for user " + name);
        }
    }

    /** A user known to the registry. */
    public PDPrincipal(PDAuthorizationContext ctx, String name) throws PDException {
        if (ctx.getRegistry().getProperty("user." + name + ".password") == null) {
            throw new PDException("Unknown user " + name);
        }
        this.name = name;
        groups.addAll(ctx.getList("user." + name + ".groups", ","));
    }

    /** The user of an iv-creds header value: "Version=1, " and the Base64 of the credential. */
    public PDPrincipal(PDAuthorizationContext ctx, byte[] creds) throws PDException {
        String text = new String(creds, StandardCharsets.ISO_8859_1);
        attrlist_t attrs;
        try {
            byte[] der = Base64.getMimeDecoder().decode(text.substring(text.indexOf(',') + 1).trim());
            ivprincipal_chain_t chain = new ivprincipal_chain_t();
            chain.decode(new ByteArrayInputStream(der));
            attrs = (attrlist_t) ((ivprincipal_t) chain.principal_list().get(0)).attrs().getObj();
        } catch (RuntimeException | ClassNotFoundException e) {
            throw new PDException("The credential cannot be decoded: " + e);
        }
        for (Object o : attrs.attr_list()) {
            attr_t attr = (attr_t) o;
            for (Object value : attr.value_list()) {
                String v = ((value_t) value).utf8val().getVal();
                if (attr.attr_name().getVal().equals("AZN_CRED_PRINCIPAL_NAME")) {
                    name = v;
                } else if (attr.attr_name().getVal().equals("AZN_CRED_GROUPS")) {
                    groups.add(v);
                }
            }
        }
        if (name == null) {
            throw new PDException("The credential names no principal");
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public PDAttrs getAttrlist(PDAuthorizationContext ctx) throws PDException {
        List<PDAttrValue> values = new ArrayList<PDAttrValue>();
        for (String group : groups) {
            values.add(new PDAttrValue(group));
        }
        PDAttrs attrs = new PDAttrs();
        attrs.put("AZN_CRED_GROUPS", values);
        return attrs;
    }

    @Override
    public String toString() {
        return "PDPrincipal[" + name + "]";
    }
}
