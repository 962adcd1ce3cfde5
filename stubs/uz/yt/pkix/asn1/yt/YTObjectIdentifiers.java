/*
 * Stand-in for the maker's uz.yt.pkix library (on no registry): the signature algorithm OID is GOST R 34.11-94
 * with GOST R 34.10-2001 (1.2.643.2.2.3), so that a standard verifier checks what the token signs.
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface YTObjectIdentifiers {

    ASN1ObjectIdentifier uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A = new ASN1ObjectIdentifier("1.2.643.2.2.3");
}
