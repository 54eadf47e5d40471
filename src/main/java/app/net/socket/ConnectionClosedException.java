/*
 * Unchecked exception for a closed connection, together with a check that classifies any throwable
 * as a connection-closed error by its type and message.
 */
package app.net.socket;

import java.io.IOException;
import java.net.SocketException;

public class ConnectionClosedException extends RuntimeException {
    
    public ConnectionClosedException(String message) {
        super(message);
    }
    
    public static ConnectionClosedException closedBeforeSend() {
        // isClosedError matches this exact message text, so changing it here breaks that check.
        return new ConnectionClosedException("Connection has been closed BEFORE send operation");
    }

    public static boolean isClosedError(Throwable throwable) {
        // Прямая ошибка, когда соединение пыталось закрыться вне времени отправки сообщений
        if (throwable instanceof ConnectionClosedException) {
            return "Connection has been closed BEFORE send operation".equals(throwable.getMessage());
        }

        // 2. IOException, прямо указывающая на отключение
        if (throwable instanceof IOException) {
            // An IOException with no message counts as a closed connection, as does one whose
            // message contains either of the two disconnection phrases.
            return throwable.getMessage() == null ||
                    throwable.getMessage().contains("Broken pipe") ||
                    throwable.getMessage().contains("Connection reset by peer");
        }

        // 3. SocketException
        if (throwable instanceof SocketException) {
            return throwable.getMessage() != null && throwable.getMessage().contains("Connection reset by peer");
        }

        return false;
    }
    
    public ConnectionClosedException(Throwable throwable) {
        super(throwable);
    }
}
