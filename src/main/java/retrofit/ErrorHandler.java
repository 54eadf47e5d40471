/*
 * Function that maps an IOException to a T0_2 through ResponseFactory.malformedHeaders, attaching
 * the o_2 response given at construction.
 */
package retrofit;

import R8.T0_2;

import h1.o_2;

import java.io.IOException;
import java.util.function.Function;

public final class ErrorHandler implements Function<IOException, T0_2> {
    public final o_2 response;

    public ErrorHandler(o_2 response) {
        this.response = response;
    }

    @Override
    public final T0_2 apply(IOException t) {
        return ResponseFactory.malformedHeaders(response, t);
    }
}
