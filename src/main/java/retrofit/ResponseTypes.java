/*
 * Finds a method's body type: when the return type matches T0_2 it is unwrapped with c_2.h; if the
 * result matches i_2, the first element of c_2.i(c_2.g(type, i_2.class)) is returned, otherwise
 * null.
 */
package retrofit;

import R8.T0_2;

import java.lang.reflect.Type;

import l1.i_2;
import m1.c_2;

public abstract class ResponseTypes {
    public static Type bodyType(MethodInfo methodInfo) {
        Type type = methodInfo.getReturnType();

        if (c_2.j(type, T0_2.class)) {
            type = c_2.h(type);
        }

        if (c_2.j(type, i_2.class)) {
            return c_2.i(c_2.g(type, i_2.class))[0];
        }

        return null;
    }
}
