package uz.yt.token.dto;

import net.sourceforge.gpj.cardservices.AID;

/**
 * Represents Applet on the Java card
 */
public class Applet {
    /**
     * Set once in the constructor and never replaced afterwards.
     */
    private final AID aid;

    public Applet(AID aid) {
        this.aid = aid;
    }

    public AID getAid() {
        return aid;
    }
}
