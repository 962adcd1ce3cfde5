/*
 * Checked exception with the four standard constructors and no added state. Callers can tell it
 * apart only by type and message.
 */
package uz.yt.token.exception;

public class IllegalPinException extends Exception {
    public IllegalPinException() {
        super();
    }

    public IllegalPinException(String message) {
        super(message);
    }

    public IllegalPinException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalPinException(Throwable cause) {
        super(cause);
    }
}
