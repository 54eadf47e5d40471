/*
 * Creates LazyBody wrappers around o_2 responses that share this factory's q_2 serializer. mapBody
 * gives bodyObservable.m1 a ResponseConverter, which, when applied, turns an o_2 into a LazyBody.
 */
package retrofit;

import R8.T0_2;

import h1.o_2;

import java.io.Closeable;

import s1.q_2;

public final class ResponseBodyFactory {
    /**
     * Holds one response and computes each parsed form at most once; close() closes the response.
     */
    public static final class LazyBody implements Closeable {
        public final o_2 response;
        public final q_2 serializer;
        public final MethodInfo methodInfo;

        public T0_2 parsedDefault, parsedBytes;

        public LazyBody(o_2 response, q_2 serializer, MethodInfo methodInfo) {
            this.response = response;
            this.serializer = serializer;
            this.methodInfo = methodInfo;
        }

        public T0_2 getDefaultBody() {
            // Memoises the first result, so later calls reuse it and do not deserialize again.
            if (parsedDefault == null) {
                parsedDefault = ResponseFactory.deserializeBody(response, serializer, methodInfo).A0();
            }

            return parsedDefault;
        }

        public T0_2 parseBytes(byte[] value) {
            // Cached after the first call, so later calls return that result whatever bytes they
            // pass.
            if (parsedBytes == null) {
                parsedBytes = BodyDecoder.decode(value, response, serializer, methodInfo).A0();
            }

            return parsedBytes;
        }

        public o_2 getSource() {
            return response;
        }

        @Override
        public void close() {
            response.close();
        }
    }

    public final q_2 serializer;

    public ResponseBodyFactory(q_2 serializer) {
        this.serializer = serializer;
    }

    /**
     * Static helper taking the factory explicitly; it uses only the factory's serializer.
     */
    public static LazyBody newLazyBody(ResponseBodyFactory factory, MethodInfo methodInfo, o_2 response) {
        return new LazyBody(response, factory.serializer, methodInfo);
    }

    public T0_2 mapBody(final T0_2 bodyObservable, final MethodInfo methodInfo) {
        return bodyObservable.m1(new ResponseConverter(this, methodInfo));
    }
}
