/*
 * Stand-in for the maker's uz.yt.pkix library (on no registry): a provider whose O'zDSt 1106 digest
 * is handed on to BouncyCastle's GOST R 34.11-94.
 */
package uz.yt.pkix.jcajce.provider;

import java.security.Provider;

public class OzDSTProvider extends Provider {

    public OzDSTProvider() {
        super("OzDST", "1.0", "O'zDSt 1106 digest (stand-in over BouncyCastle's GOST R 34.11-94)");
        put("MessageDigest.OZDST-1106-2009-2-A", "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest");
    }
}
