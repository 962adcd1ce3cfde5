/*
 * Checked exception that only wraps a cause; the tests expect it from Service.sign once the key is
 * cleared.
 */
package uz.yt.token.exception;

public class ServiceException extends Exception {
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
