/*
 * Reports a method's raw, return and body types, and a parameter's annotation and nullability by
 * index.
 */
package retrofit;

import java.lang.reflect.Type;

import n1.f_2;

public interface MethodInfo {
    Type getRawType();

    Type getReturnType();

    Type getBodyType();

    f_2 getParameterAnnotation(int index);

    boolean isNullable(int index);
}
