/*
 * Checks Service against the token applet on a virtual token. Before each test a token with UID is
 * inserted in reader 0, its store is awaited, token.cap is loaded and the applet selected. After
 * each test the token is removed, so every test starts with default PINs, no name, no key and no
 * files. The defaults used are user 1111, reset 2222 and init 0000. BouncyCastle serves as an
 * independent verifier of what the token signs.
 */
package uz.yt.token.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.token.Tokens.READER_0;
import static uz.yt.token.Tokens.TOKEN_APPLET;
import static uz.yt.token.service.Service.FileType.USER_CSR;
import static uz.yt.token.service.Service.FileType.USER_DATA;
import static uz.yt.token.service.Service.PinType.INIT_PIN;
import static uz.yt.token.service.Service.PinType.RESET_PIN;
import static uz.yt.token.service.Service.PinType.USER_PIN;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uz.yt.pkix.jcajce.provider.OzDSTProvider;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.token.Tokens;
import uz.yt.token.dto.StatusInfo;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.exception.PinIsNotValidatedException;
import uz.yt.token.exception.ServiceException;
import uz.yt.token.jce.TokenContentSignerBuilder;
import uz.yt.token.service.Service.CleanMode;
import uz.yt.token.store.TokenStore;

class TokenServiceTest {

    /**
     * Differs from the UIDs of TokenManagerTest.
     */
    static final String UID = "0c0c0c0c-00000003-00050006-5f000003";
    static final ASN1ObjectIdentifier CURVE = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A;
    /**
     * OZDST supplies the digest whose hash the token signs. BC verifies the resulting signatures
     * independently of the token.
     */
    static final Provider OZDST = new OzDSTProvider(), BC = new BouncyCastleProvider();

    private Service service;

    @BeforeEach
    void selectTokenApplet() throws Exception {
        // Tracking is asynchronous, so the store is awaited before the CAP is loaded.
        Tokens.insert(READER_0, UID);
        TokenStore store = Tokens.store(UID);
        Tokens.loadTokenCap(store);
        service = store.selectApplet(TOKEN_APPLET);
    }

    @AfterEach
    void removeToken() throws IOException {
        Tokens.removeAll();
    }

    @Test
    void statusShowsTriesValidatedPinsAndFreeMemory() throws Exception {
        // Read before any file exists, so the drop after createFile can be compared.
        int free = service.getStatusInfo().getAvailableMemory();
        // One wrong reset PIN takes the reset tries from 3 to 2 and leaves the init and user tries
        // at 3.
        assertThrows(InvalidPinException.class, () -> service.validatePin(RESET_PIN, "9999"));
        service.validatePin(USER_PIN, "1111");
        // The expected free memory below is free - 300, so creating a file must reserve exactly
        // its declared size.
        service.createFile(USER_DATA, (short) 300);
        StatusInfo status = service.getStatusInfo();
        // Compares mixed Integer and Boolean values through list equality. Trace: init 3, user 3,
        // reset 2, init not validated, user validated, memory down by 300.
        assertEquals(List.of(3, 3, 2, false, true, free - 300), List.of(status.getInitPinTrysRemaining(),
                status.getUserPinTrysRemaining(), status.getResetPinTrysRemaining(), status.isInitPinValidated(),
                status.isUserPinValidated(), status.getAvailableMemory()));
    }

    @Test
    void nameNeedsTheUserPinAndIsCutTo80Bytes() throws Exception {
        // Setting the name needs the user PIN.
        assertThrows(PinIsNotValidatedException.class, () -> service.setName("token"));
        service.validatePin(USER_PIN, "1111");
        // Ж takes 2 bytes in UTF-8, so 50 of them are 100 bytes. Cut to 80 bytes, that is 40
        // characters, and the cut falls on a character boundary.
        service.setName("Ж".repeat(50));
        assertEquals("Ж".repeat(40), service.getName());
    }

    @Test
    void filesAreWrittenAndReadInChunks() throws Exception {
        // The fixed seed 7 makes the 300 bytes the same on every run. The test name says the data
        // is written and read in chunks.
        byte[] data = new byte[300];
        new Random(7).nextBytes(data);
        // The file must be created with its size before writeAllFile.
        service.createFile(USER_DATA, (short) data.length);
        // getFileSize is expected to report the declared 300.
        service.writeAllFile(USER_DATA, data);
        assertEquals(data.length, service.getFileSize(USER_DATA));
        assertArrayEquals(data, service.readAllFile(USER_DATA));
        service.deleteFile(USER_DATA);
        // After deletion, both reading and deleting the missing file give FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> service.readAllFile(USER_DATA));
        assertThrows(FileNotFoundException.class, () -> service.deleteFile(USER_DATA));
    }

    @Test
    void randomIsFreshEachCall() throws Exception {
        // The token's random is 16 bytes.
        byte[] first = service.getRandom();
        assertEquals(16, first.length);
        // Two calls in a row must differ.
        assertFalse(Arrays.equals(first, service.getRandom()));
    }

    @Test
    void validatesAndInvalidatesPins() throws Exception {
        service.validatePin(USER_PIN, "1111");
        assertTrue(service.getStatusInfo().isUserPinValidated());
        service.invalidatePin(USER_PIN);
        assertFalse(service.getStatusInfo().isUserPinValidated());
    }

    @Test
    void wrongPinGivesTheTriesLeftAndAnIllegalPinIsNotSent() throws Exception {
        // A wrong user PIN costs one try, 3 to 2, and the exception reports the tries left.
        assertEquals(2, assertThrows(InvalidPinException.class, () -> service.validatePin(USER_PIN, "1112")).getTriesLeft());
        // A PIN with a letter is rejected before it reaches the token.
        assertThrows(IllegalPinException.class, () -> service.validatePin(USER_PIN, "12a4"));
        // Still 2, proving the illegal PIN used no try.
        assertEquals(2, service.getStatusInfo().getUserPinTrysRemaining());
    }

    @Test
    void changesAndResetsPinsOnlyWhenValidated() throws Exception {
        // Changing a PIN needs that PIN validated first.
        assertThrows(PinIsNotValidatedException.class, () -> service.changePin(USER_PIN, "4321"));
        service.validatePin(USER_PIN, "1111");
        service.changePin(USER_PIN, "4321");
        // The old PIN fails after the change. This costs a try, but the next validation succeeds.
        assertThrows(InvalidPinException.class, () -> service.validatePin(USER_PIN, "1111"));
        service.validatePin(USER_PIN, "4321");
        // Resetting the user PIN needs the reset PIN, not the user PIN.
        assertThrows(PinIsNotValidatedException.class, () -> service.resetPin(USER_PIN));
        service.validatePin(RESET_PIN, "2222");
        // Restores the user PIN to its default, 1111.
        service.resetPin(USER_PIN);
        service.validatePin(USER_PIN, "1111");
    }

    @Test
    void generatesAKeyPairAndReadsItBack() throws Exception {
        // Key generation needs the user PIN.
        assertThrows(PinIsNotValidatedException.class, () -> service.generateKeyPair(CURVE));
        service.validatePin(USER_PIN, "1111");
        PublicKey key = assertInstanceOf(YTECOzDSTPublicKey.class, service.generateKeyPair(CURVE));
        // getPublicKey reads back the same key that generation returned.
        assertArrayEquals(key.getEncoded(), service.getPublicKey().getEncoded());
        // An OID that is not a supported curve gives InvalidAlgorithmParameterException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> service.generateKeyPair(new ASN1ObjectIdentifier("1.2.3.4")));
    }

    @Test
    void signatureOfAHashVerifiesWithThePublicKey() throws Exception {
        service.validatePin(USER_PIN, "1111");
        PublicKey key = service.generateKeyPair(CURVE);
        byte[] message = "to be signed".getBytes();
        // sign takes a hash, not the message. The digest is made with OZDST, while BC's verifier
        // hashes the raw message itself. The test therefore expects both hashes and the signature
        // format to agree.
        byte[] signature = service.sign(MessageDigest.getInstance("OZDST-1106-2009-2-A", OZDST).digest(message));
        Signature verifier = Signature.getInstance("GOST3411WITHECGOST3410", BC);
        verifier.initVerify(key);
        verifier.update(message);
        assertTrue(verifier.verify(signature));
    }

    @Test
    void pkcs10RequestIsSignedOnTheTokenAndStored() throws Exception {
        service.validatePin(USER_PIN, "1111");
        X500Name subject = new X500Name("CN=Token User,O=YT");
        // Generates the key pair on CURVE, adds the given attributes, has the token sign the
        // request, and stores its DER in USER_CSR.
        PKCS10CertificationRequest request = service.createPkcs10(CURVE, subject, OZDST,
                Map.of(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString("secret")));
        assertEquals(subject, request.getSubject());
        // The challenge password attribute must appear once.
        assertEquals(1, request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword).length);
        assertArrayEquals(service.getPublicKey().getEncoded(), request.getSubjectPublicKeyInfo().getEncoded());
        // The stored file must be byte for byte the returned request.
        assertArrayEquals(request.getEncoded(), service.readAllFile(USER_CSR));
        // The request's signature must verify with its own public key under BC.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo())));
    }

    @Test
    void contentSignerSignsForAnyBouncyCastleBuilder() throws Exception {
        service.validatePin(USER_PIN, "1111");
        PublicKey key = service.generateKeyPair(CURVE);
        X500Name name = new X500Name("CN=Token");
        // build(digest) gives a ContentSigner that hashes with OZDST and signs on the token, which
        // BC's certificate builder uses like any other signer.
        TokenContentSignerBuilder signers = new TokenContentSignerBuilder(service, OZDST);
        // Self-signed, valid from now for one day (86,400,000 ms).
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), name, key).build(signers.build("OZDST-1106-2009-2-A"));
        assertTrue(certificate.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(key)));
        // An unknown digest name fails at build time.
        assertThrows(NoSuchAlgorithmException.class, () -> signers.build("NO-SUCH-DIGEST"));
        // SHA-256 from BC fails too, so a digest that the provider knows is not enough for the
        // builder.
        assertThrows(NoSuchAlgorithmException.class, () -> new TokenContentSignerBuilder(service, BC).build("SHA-256"));
    }

    @Test
    void cleanAllClearsNameFilesAndKeyAndOnlyAllResetsPins() throws Exception {
        service.validatePin(USER_PIN, "1111");
        service.setName("token");
        service.generateKeyPair(CURVE);
        service.changePin(USER_PIN, "4321");
        // The user PIN alone does not allow cleaning; the init PIN is needed.
        assertThrows(PinIsNotValidatedException.class, () -> service.cleanAll(CleanMode.ALL));
        service.validatePin(INIT_PIN, "0000");
        // LEAVE_PINS clears the name, the files and the key but keeps the changed user PIN.
        service.cleanAll(CleanMode.LEAVE_PINS);
        // A cleared name reads back as an empty string.
        assertEquals("", service.getName());
        assertThrows(FileNotFoundException.class, () -> service.getPublicKey());
        // With no key left, signing fails with ServiceException, not a file error.
        assertThrows(ServiceException.class, () -> service.sign(new byte[32]));
        // Still 4321, which shows LEAVE_PINS kept the changed PIN.
        service.validatePin(USER_PIN, "4321");
        // ALL also resets the PINs.
        service.cleanAll(CleanMode.ALL);
        // After ALL the changed PIN fails, and the default 1111 below works.
        assertThrows(InvalidPinException.class, () -> service.validatePin(USER_PIN, "4321"));
        service.validatePin(USER_PIN, "1111");
    }
}
