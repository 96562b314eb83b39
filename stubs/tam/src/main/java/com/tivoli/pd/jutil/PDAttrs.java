/* Stand-in for TAM's PDAttrs: a principal's attributes, each name with its values. */
package com.tivoli.pd.jutil;

import java.util.Collection;
import java.util.HashMap;

public class PDAttrs extends HashMap<String, Collection<PDAttrValue>> {

    public Collection<PDAttrValue> getValues(String name) {
        return get(name);
    }
}
