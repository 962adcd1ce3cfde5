/*
 * Checked exception that carries a remaining-tries count and no message.
 */
package uz.yt.token.exception;

public class InvalidPinException extends Exception {

    private final int triesLeft;

    public InvalidPinException(int triesLeft) {
        this.triesLeft = triesLeft;
    }

    public int getTriesLeft() {
        return triesLeft;
    }
}
