/*
 * Scalar type keyed by a TypeName with an optional list of string parameters, which subclasses use
 * for size, or for precision and scale.
 */
package com.huawei.dli.sdk.meta.types;

import java.util.List;
import java.util.Locale;

public class PrimitiveType extends DataType {
    private final List<String> parameters;

    public PrimitiveType(TypeName name) {
        this(name, null);
    }

    public PrimitiveType(TypeName name, List<String> parameters) {
        this.name = name.name();
        this.parameters = parameters;
    }

    @Override
    public String getName() {
        String name = this.name.toLowerCase(Locale.ROOT);
        // Null and empty parameter lists both give the bare lower-cased name, such as int.
        if (parameters == null || parameters.isEmpty()) {
            return name;
        } else {
            return name + "(" + String.join(",", parameters) + ")";
        }
    }

    public List<String> getParameters() {
        return parameters;
    }
}
