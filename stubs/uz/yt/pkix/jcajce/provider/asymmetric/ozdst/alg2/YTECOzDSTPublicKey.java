/*
 * Stand-in for the maker's uz.yt.pkix library (on no registry): an O'zDSt 1092 public key,
 * handed on to BouncyCastle's GOST R 34.10-2001 public key, which encodes itself.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PublicKey;

public class YTECOzDSTPublicKey extends BCECGOST3410PublicKey {

    public YTECOzDSTPublicKey(String algorithm, ECPublicKeyParameters params, ECParameterSpec spec) {
        super(algorithm, params, spec);
    }
}
