package uz.yt.token.dto;

/**
 * Parameters used to open Secure Channel with Security Domain applet
 * To be used when loading Cap file on the card
 *
 */
public class TokenConnectionParams {

    private final byte[] enc;
    private final byte[] mac;
    private final byte[] dec;
    private final int diversification;
    private final int apduMode;
    private final int loadSize;

    public TokenConnectionParams(byte[] enc, byte[] mac, byte[] dec, int diversification, int apduMode, int loadSize) {
        this.enc = enc;
        this.mac = mac;
        this.dec = dec;
        this.diversification = diversification;
        this.apduMode = apduMode;
        this.loadSize = loadSize;
    }

    public byte[] getEnc() {
        return enc;
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getDec() {
        return dec;
    }

    public int getDiversification() {
        return diversification;
    }

    public int getApduMode() {
        return apduMode;
    }

    public int getLoadSize() {
        return loadSize;
    }

    /**
     * Shrinks the load size when the mode overhead would exceed 255, the short APDU data limit.
     * Mode 0 adds 0, mode 1 adds 8, and any other mode adds 16. For example, 255 with mode 1 gives
     * 247, while 200 with mode 2 stays 200.
     */
    public int calcLoadSize() {
        int ls = loadSize;
        int neededExtraSize = apduMode == 0x00 ? 0 : (apduMode == 0x01 ? 8 : 16);

        // Check if loadSize should be decreased
        if ((ls + neededExtraSize) > 0xff) {
            ls -= neededExtraSize;
        }

        return ls;
    }
}
