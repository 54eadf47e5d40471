/*
 * Adapts Retry.retryAttempt to a Function. The retry, its context, attempt number, start time and
 * deque are captured at construction, and apply adds its Integer argument as the final parameter.
 * The field keeps the deque reference it was given, so that deque is shared with the code that
 * built the handler.
 */
package app.retry;

import context.RetryContext;

import java.util.Deque;
import java.util.function.Function;

/** Hands an index to the owning retry together with the captured attempt state. */
public final class StackHandler implements Function {
    public final Retry owner;
    public final RetryContext context;
    public final int attempt;
    public final long startMillis;
    public final Deque stack;

    public StackHandler(final Retry owner, final RetryContext context, final int attempt, final long startMillis, final Deque stack) {
        this.owner = owner;
        this.context = context;
        this.attempt = attempt;
        this.startMillis = startMillis;
        this.stack = stack;
    }

    @Override
    public final Object apply(final Object input) {
        // A null input passes the Integer cast unchanged, while any other non-Integer input throws
        // ClassCastException.
        return Retry.retryAttempt(owner, context, attempt, startMillis, stack, (Integer) input);
    }
}
