/*
 * Unchecked exception that passes its message and cause straight to RuntimeException.
 */
package retrofit;

public class ResponseException extends RuntimeException {
    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
