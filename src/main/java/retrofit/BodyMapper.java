/*
 * Function that decodes a byte array by passing it, with the MethodInfo, q_2 serializer and o_2
 * response fixed at construction, to BodyDecoder.decodeBytes.
 */
package retrofit;

import h1.o_2;

import java.util.function.Function;

import s1.q_2;

public final class BodyMapper implements Function<byte[], Object> {
    public final MethodInfo methodInfo;
    public final q_2 serializer;
    public final o_2 response;

    public BodyMapper(MethodInfo methodInfo, q_2 serializer, o_2 response) {
        this.methodInfo = methodInfo;
        this.serializer = serializer;
        this.response = response;
    }

    @Override
    public final Object apply(byte[] body) {
        return BodyDecoder.decodeBytes(methodInfo, serializer, response, body);
    }
}
