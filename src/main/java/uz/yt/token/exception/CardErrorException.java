/*
 * Checked exception that carries the card's failing response.
 */
package uz.yt.token.exception;

import net.sf.scuba.smartcards.ResponseAPDU;

public class CardErrorException extends Exception {

    private final ResponseAPDU response;

    public CardErrorException(ResponseAPDU response) {
        this.response = response;
    }

    public ResponseAPDU getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return response.toString();
    }

    @Override
    public String getMessage() {
        // The status word becomes hex without leading zeros, so 0x6982 gives "6982".
        return Integer.toHexString(response.getSW());
    }
}
