/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices, on no registry): a GlobalPlatform card error.
 */
package net.sourceforge.gpj.cardservices.exceptions;

import javax.smartcardio.CardException;

public class GPInstallForLoadException extends CardException {

    public GPInstallForLoadException(String message) {
        super(message);
    }
}
