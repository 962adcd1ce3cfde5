/*
 * An ordered list of applets tagged with the package's own AID.
 */
package uz.yt.token.dto;

import java.util.LinkedList;

import net.sourceforge.gpj.cardservices.AID;

public class Package extends LinkedList<Applet> {
    private final AID aid;

    public Package(AID aid) {
        this.aid = aid;
    }

    public AID getAid() {
        return aid;
    }
}
