/*
 * Provider that wraps each connection from a delegate provider so that connect calls are timed.
 * newConnection fetches the delegate's connection and returns an anonymous wrapper that forwards
 * isSupported, isConnected and close unchanged. connect goes through timed, which reads
 * System.nanoTime before starting the action and attaches a listener to the returned Result that
 * passes the start time, a SUCCESS or ERROR label and the address to recordTime.
 */
package app.net.socket;

import transport.SocketConnection;
import transport.SocketProvider;

import async.Result;

import async.Request;

import java.time.Duration;

import java.net.SocketAddress;
import java.util.function.Supplier;

public final class TimedConnectionFactory extends SocketProvider {

    /**
     * Supplies the underlying connections that each wrapper delegates to.
     */
    private final SocketProvider delegate;

    public TimedConnectionFactory(SocketProvider delegate, MetricsRecorder recorder) {
        this.delegate = delegate;
    }

    @Override
    public SocketConnection newConnection(Request request) {
        var connection = delegate.getConnection(request);
        return new SocketConnection() {
            @Override
            public boolean isSupported(SocketAddress socketAddress) {
                return connection.isSupported(socketAddress);
            }

            @Override
            public void close() {
                connection.close();
            }

            public void recordTime(long startTime, String result, SocketAddress address) {
                var elapsed = Duration.ofNanos(System.nanoTime() - startTime);
                // no timing recorder is available, so reporting fails
                throw new NullPointerException();
            }

            @Override
            public boolean isConnected(SocketAddress socketAddress) {
                return connection.isConnected(socketAddress);
            }

            public Result timed(SocketAddress address, Supplier action) {
                var startTime = System.nanoTime();
                // The label follows result.isSuccess(), and because the Supplier is raw, its value
                // is cast to Result.
                return ((Result) action.get()).addListener(result -> recordTime(startTime, result.isSuccess() ? "SUCCESS" : "ERROR", address));
            }

            @Override
            public Result connect(SocketAddress socketAddress) {
                return timed(socketAddress, () -> connection.connect(socketAddress));
            }
        };
    }
}
