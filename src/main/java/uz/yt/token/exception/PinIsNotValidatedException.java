/*
 * Checked exception with the four standard Exception constructors and no added state. It signals a
 * condition by its type alone.
 */
package uz.yt.token.exception;

public class PinIsNotValidatedException extends Exception {
    public PinIsNotValidatedException() {
        super();
    }

    public PinIsNotValidatedException(String message) {
        super(message);
    }

    public PinIsNotValidatedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PinIsNotValidatedException(Throwable cause) {
        super(cause);
    }
}
