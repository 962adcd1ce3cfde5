/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices, on no registry): an application identifier.
 */
package net.sourceforge.gpj.cardservices;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

public class AID {

    private final byte[] aid;

    public AID(byte[] aid) {
        this.aid = aid.clone();
    }

    public byte[] getBytes() {
        return aid.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AID && Arrays.equals(aid, ((AID) o).aid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(aid);
    }

    @Override
    public String toString() {
        return Hex.toHexString(aid).toUpperCase();
    }
}
