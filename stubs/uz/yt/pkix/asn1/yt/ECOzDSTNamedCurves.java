/*
 * Stand-in for the maker's uz.yt.pkix library (on no registry): the O'zDSt 1092 named curves,
 * handed on to BouncyCastle's GOST R 34.10-2001 named curves.
 */
package uz.yt.pkix.asn1.yt;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

public class ECOzDSTNamedCurves {

    public static ECDomainParameters getByOID(ASN1ObjectIdentifier oid) {
        return domain(ECGOST3410NamedCurves.getByOIDX9(oid));
    }

    public static ECDomainParameters getByName(String name) {
        return domain(ECGOST3410NamedCurves.getByNameX9(name));
    }

    @SuppressWarnings("unchecked")
    public static Enumeration<String> getNames() {
        return ECGOST3410NamedCurves.getNames();
    }

    private static ECDomainParameters domain(X9ECParameters x9) {
        return x9 == null ? null : new ECDomainParameters(x9);
    }
}
