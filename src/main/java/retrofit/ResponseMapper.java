/*
 * Function that decodes a byte array by passing it, with the MethodInfo, o_2 body, q_2 serializer
 * and a_2 error sink fixed at construction, to BodyDecoder.decodeWithErrorSink.
 */
package retrofit;

import h1.o_2;

import java.util.function.Function;

import r1.a_2;

import s1.q_2;

public final class ResponseMapper implements Function<byte[], Object> {
    public final a_2 errorSink;
    public final MethodInfo methodInfo;
    public final o_2 body;
    public final q_2 serializer;

    public ResponseMapper(MethodInfo methodInfo, o_2 body, q_2 serializer, a_2 errorSink) {
        this.methodInfo = methodInfo;
        this.body = body;
        this.serializer = serializer;
        this.errorSink = errorSink;
    }

    @Override
    public final Object apply(byte[] value) {
        return BodyDecoder.decodeWithErrorSink(methodInfo, body, serializer, errorSink, value);
    }
}
