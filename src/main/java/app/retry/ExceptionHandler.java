/*
 * Adapts Retry.handleFailure to a Function. The retry, index, attempt number and start time are
 * fixed at construction, and apply forwards them together with its argument as the failure.
 */
package app.retry;

import java.util.function.Function;

/** Hands a failure to the owning retry together with the captured attempt state. */
public final class ExceptionHandler implements Function {
    public final Retry owner;
    public final Integer index;
    public final int attempt;
    public final long startMillis;

    public ExceptionHandler(final Retry owner, final Integer index, final int attempt, final long startMillis) {
        this.owner = owner;
        this.index = index;
        this.attempt = attempt;
        this.startMillis = startMillis;
    }

    @Override
    public final Object apply(final Object input) {
        // An input that is not a Throwable fails this cast with ClassCastException before
        // handleFailure is reached.
        return Retry.handleFailure(owner, index, attempt, startMillis, (Throwable) input);
    }
}
