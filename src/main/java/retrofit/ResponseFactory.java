/*
 * Builds T0_2 results for response handling: malformedHeaders wraps the response and IOException
 * in a b_2 with a fixed message, and deserializeBody reads the body with the serializer, using the
 * MethodInfo's body type.
 */
package retrofit;

import R8.T0_2;

import g1.b_2;

import h1.o_2;

import java.io.IOException;
import java.lang.reflect.Type;

import s1.q_2;

public abstract class ResponseFactory {
    public static T0_2 malformedHeaders(o_2 response, IOException exception) {
        return T0_2.W0(new b_2("HTTP response has malformed headers", response, exception));
    }

    public static T0_2 deserializeBody(o_2 response, q_2 serializer, MethodInfo methodInfo) {
        Type bodyType = methodInfo.getBodyType();

        // With no declared body type, T0_2.U0() is returned and the serializer is never called.
        if (bodyType == null) {
            return T0_2.U0();
        }

        // The read is wrapped in a lambda rather than called here, and an IOException from it is
        // routed to ErrorHandler.
        return T0_2.c1(() -> serializer.b(response.g(), bodyType)).p1(IOException.class, new ErrorHandler(response));
    }
}
