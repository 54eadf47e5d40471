/*
 * Function that turns each o_2 it receives into a LazyBody through
 * ResponseBodyFactory.newLazyBody, with the factory and MethodInfo fixed at construction; no
 * parsing happens here.
 */
package retrofit;

import h1.o_2;

import java.util.function.Function;

public final class ResponseConverter implements Function<o_2, Object> {
    public final ResponseBodyFactory mapper;
    public final MethodInfo methodInfo;

    public ResponseConverter(ResponseBodyFactory mapper, MethodInfo methodInfo) {
        this.mapper = mapper;
        this.methodInfo = methodInfo;
    }

    @Override
    public final Object apply(o_2 response) {
        return ResponseBodyFactory.newLazyBody(mapper, methodInfo, response);
    }
}
