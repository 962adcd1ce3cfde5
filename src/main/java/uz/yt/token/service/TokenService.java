/*
 * Drives a smart-card token through ISO 7816 command and response APDUs sent over one
 * GlobalPlatformService: status and name, files moved in 128-byte chunks, PIN handling, curve
 * setup, on-card key generation and signing. Each operation builds a command with class byte zero
 * and a function-specific instruction byte, transmits it, and hands the reply to checkSuccess,
 * which throws CardErrorException for any status word other than 0x9000. Most methods then map
 * chosen status words to specific checked exceptions and wrap everything else in ServiceException.
 * Key generation loads six curve parameters before the generate command, and public keys are
 * rebuilt by matching those encodings against the registered named curves. Building a
 * certification request chains key generation, signing through the token, and storing the encoded
 * request in a card file whose size is set first.
 */
package uz.yt.token.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sourceforge.gpj.cardservices.GlobalPlatformService;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.token.dto.StatusInfo;
import uz.yt.token.exception.CardErrorException;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.exception.PinIsNotValidatedException;
import uz.yt.token.exception.ServiceException;
import uz.yt.token.jce.TokenContentSignerBuilder;

/**
 * Validated PINs, the loaded curve and the files live on the token, not in this object, so the
 * order of calls across methods matters; operations that fail with status 0x63D0 report it as
 * PinIsNotValidatedException.
 */
public class TokenService implements Service {

    /**
     * Carries every APDU; createPkcs10 also passes this whole service to the content signer, so
     * signing reuses the same transport.
     */
    private final GlobalPlatformService service;

    public TokenService(GlobalPlatformService service) {
        this.service = service;
    }

    /**
     * Instruction bytes, one per card function, each sent as INS with class byte ZERO.
     */
    private static final byte INS_GET_NAME = (byte) 0x10;
    private static final byte INS_GET_FILE_SIZE = (byte) 0x20;
    private static final byte INS_GET_FILE = (byte) 0x30;
    private static final byte INS_GET_STATUS = (byte) 0xA0;
    private static final byte INS_GET_RANDOM = (byte) 0xA1;
    private static final byte INS_SET_NAME = (byte) 0x11;
    private static final byte INS_SET_FILE_SIZE = (byte) 0x21;
    private static final byte INS_SET_FILE = (byte) 0x31;
    private static final byte INS_DELETE_FILE = (byte) 0x41;
    private static final byte INS_VALIDATE_PIN = (byte) 0xF0;
    private static final byte INS_INVALIDATE_PIN = (byte) 0xF1;
    private static final byte INS_CHANGE_PIN = (byte) 0xF2;
    private static final byte INS_CLEAN_ALL = (byte) 0xF3;
    private static final byte INS_RESET_PIN = (byte) 0xF4;
    private static final byte INS_SET_CURVE_PARAM = (byte) 0x60;
    private static final byte INS_GENERATE_KEY = (byte) 0x61;
    private static final byte INS_SIGN = (byte) 0x62;

    /**
     * Fixed byte length of the name field; setName truncates and zero-pads to exactly this size.
     */
    private static final byte NAME_SIZE = (byte) 80;
    /**
     * Bytes per file read or write command; the chunk index travels in P2.
     */
    private static final short FILE_CHUNK_SIZE = (short) 128;
    private static final byte ZERO = (byte) 0x00;
    /**
     * Base status for a wrong PIN; validatePin compares after masking with 0xFFF0 and reads the
     * low nibble as tries left.
     */
    private static final short SW_PIN_TRIES = (short) 0x63c0;
    /**
     * Status the card returns when an operation needs a PIN that is not validated; mapped to
     * PinIsNotValidatedException.
     */
    private static final short SW_PIN_IS_NOT_VALIDATED = (short) 0x63d0;

    /**
     * Packed PIN length: 16 decimal digits at two per byte.
     */
    private static final byte DEFAULT_PIN_SIZE_BYTES = (byte) 8;
    /**
     * Maximum digit count accepted by strToPin and the length of its unpacked digit buffer.
     */
    public static final byte DEFAULT_PIN_SIZE = (byte) 16;
    public static final String DEFAULT_INIT_PIN = "0000";
    public static final String DEFAULT_USER_PIN = "1111";
    public static final String DEFAULT_RESET_PIN = "2222";

    @Override
    public StatusInfo getStatusInfo() throws ServiceException {
        try {
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_GET_STATUS, ZERO, ZERO, ZERO);
            ResponseAPDU responseAPDU = this.service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);

            byte[] status = responseAPDU.getData();

            StatusInfo statusInfo = new StatusInfo();
            // Byte 0 packs three 2-bit try counters (bits 0-1 init, 2-3 user, 4-5 reset) and two
            // flags (bit 6 init validated, bit 7 user validated); the masks cancel sign extension,
            // so 0xBF gives counters 3, 3, 3, init not validated and user validated.
            statusInfo.setInitPinTrysRemaining((status[0] >> 0) & 0x03);
            statusInfo.setUserPinTrysRemaining((status[0] >> 2) & 0x03);
            statusInfo.setResetPinTrysRemaining((status[0] >> 4) & 0x03);
            statusInfo.setInitPinValidated(((status[0] >> 6) & 0x01) == 1);
            statusInfo.setUserPinValidated(((status[0] >> 7) & 0x01) == 1);
            // Free memory is little-endian in bytes 1 and 2: bytes 0x00, 0x02 give 512.
            statusInfo.setAvailableMemory((status[1] & 0xFF) + (status[2] & 0xFF) * 256);
            return statusInfo;
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    @Override
    public String getName() throws ServiceException {
        try {
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_GET_NAME, ZERO, ZERO, ZERO);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);

            // The field is zero-padded on the card; trim strips every char up to U+0020, so the
            // decoded U+0000 padding goes along with surrounding spaces.
            return new String(responseAPDU.getData(), "UTF-8").trim();
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    @Override
    public void setName(String name) throws ServiceException, PinIsNotValidatedException {
        try {
            String dec_name = name;
            byte[] name_b = dec_name.getBytes("UTF-8");
            // Removes one char at a time until the UTF-8 form fits in 80 bytes: 79 ASCII chars
            // plus one 2-byte char is 81 bytes, so the last char is dropped, leaving 79.
            while (name_b.length > NAME_SIZE) {
                dec_name = dec_name.substring(0, dec_name.length() - 1);
                name_b = dec_name.getBytes("UTF-8");
            }
            // Tail bytes past the name stay zero, which getName trims away on reading.
            byte[] name_s = new byte[NAME_SIZE];
            System.arraycopy(name_b, 0, name_s, 0, name_b.length);
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_SET_NAME, 0x01, ZERO, name_s);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            // Only status 0x63D0 gets its own exception; other card errors and encoding failures
            // become ServiceException.
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                if (sw == SW_PIN_IS_NOT_VALIDATED) {
                    throw new PinIsNotValidatedException(t);
                }
            }
            throw new ServiceException(t);
        }
    }

    @Override
    public void createFile(FileType fileType, short size) throws ServiceException {
        try {
            // Size goes big-endian in two bytes with the file type in P1: 260 becomes 0x01, 0x04.
            byte[] size_a = {(byte) (size >> 8), (byte) (size & 0xFF)};
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_SET_FILE_SIZE, fileType.val(), ZERO, size_a);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    @Override
    public void deleteFile(FileType fileType) throws ServiceException, FileNotFoundException {
        try {
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_DELETE_FILE, fileType.val(), ZERO, ZERO);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            // 0x6A82 is the ISO 7816 "file not found" status and is reported as
            // FileNotFoundException named after the file type.
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                if (sw == 0x6A82) {
                  throw new FileNotFoundException(fileType.name());
                }
            }
            throw new ServiceException(t);
        }
    }

    @Override
    public int getFileSize(FileType fileType) throws ServiceException, FileNotFoundException {
        try {
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_GET_FILE_SIZE, fileType.val(), ZERO, ZERO);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);

            byte[] size_a = responseAPDU.getData();

            // Reply is big-endian, unlike the memory field in getStatusInfo: bytes 0x01, 0x04 give
            // 260.
            return (size_a[1] & 0xFF) + (size_a[0] & 0xFF) * 256;
        } catch (Throwable t) {
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                if (sw == 0x6A82) {
                    throw new FileNotFoundException(fileType.name());
                }
            }
            throw new ServiceException(t);
        }
    }

    /**
     * Fetches chunk chunkNumber (sent in P2) and copies it into buffer at bufferOffset, returning
     * the count the card actually sent so the caller can advance; buffer must have room for that
     * reply.
     */
    private int readFile(FileType fileType, byte chunkNumber, byte[] buffer, int bufferOffset) throws IllegalStateException, CardErrorException, CardServiceException {
        CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_GET_FILE, fileType.val(), chunkNumber, ZERO);
        ResponseAPDU responseAPDU = service.transmit(commandAPDU);

        this.checkSuccess(responseAPDU);

        byte[] data = responseAPDU.getData();
        System.arraycopy(data, 0, buffer, bufferOffset, data.length);
        return data.length;

    }

    @Override
    public byte[] readAllFile(FileType fileType) throws ServiceException, FileNotFoundException {
        // Called outside the try so its FileNotFoundException reaches the caller unwrapped instead
        // of inside ServiceException.
        int fileSize = getFileSize(fileType);
        try {
            byte[] fileData = new byte[fileSize];
            // Ceiling division: 260 bytes give 2 + 1 = 3 chunks of 128, 128 and 4 bytes.
            int chunks = fileSize / FILE_CHUNK_SIZE + (fileSize % FILE_CHUNK_SIZE > 0 ? 1 : 0);
            int bufOfs = 0;
            for (byte cn = 0; cn < chunks; cn++) {
                // The offset grows by what the card returned, not by FILE_CHUNK_SIZE.
                bufOfs += readFile(fileType, cn, fileData, bufOfs);
            }
            return fileData;
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    /**
     * Sends length bytes of buffer starting at bufferOffset as chunk chunkNumber; the slice is
     * copied so the command carries only that chunk.
     */
    private void writeFile(FileType fileType, byte chunkNumber, byte[] buffer, int bufferOffset, int length) throws IllegalStateException, CardErrorException, CardServiceException {
        byte[] buf = Arrays.copyOfRange(buffer, bufferOffset, bufferOffset + length);
        CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_SET_FILE, fileType.val(), chunkNumber, buf);
        ResponseAPDU responseAPDU = service.transmit(commandAPDU);

        this.checkSuccess(responseAPDU);

    }

    @Override
    public void writeAllFile(FileType fileType, byte[] fileData) throws ServiceException, FileNotFoundException {
        // The chunk plan comes from the size recorded on the card, not from fileData.length, so
        // the file must already exist with the intended size, as createPkcs10 arranges.
        int fileSize = getFileSize(fileType);
        try {
            int chunks = fileSize / FILE_CHUNK_SIZE + (fileSize % FILE_CHUNK_SIZE > 0 ? 1 : 0);
            for (byte cn = 0; cn < chunks; cn++) {
                int ofs = cn * FILE_CHUNK_SIZE;
                // Bytes left from this offset, capped at one chunk: for 260 bytes, chunk 2 starts
                // at 256 and sends 4.
                int leftSize = (short) (fileSize - ofs);
                leftSize = leftSize > FILE_CHUNK_SIZE ? FILE_CHUNK_SIZE : leftSize;
                writeFile(fileType, cn, fileData, ofs, leftSize);
            }
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    @Override
    public byte[] getRandom() throws ServiceException {
        try {
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_GET_RANDOM, ZERO, ZERO, ZERO);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);

            // Returns the card's bytes as received; the length is whatever the card sends.
            return responseAPDU.getData();
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    /**
     * Accepts 1 to 16 ASCII digits; anything else, including an empty string, throws
     * IllegalPinException before any command is sent.
     */
    private byte[] strToPin(String pin) throws IllegalPinException {
        if (!pin.matches("^[0-9]{1,"+DEFAULT_PIN_SIZE+"}$")) {
            throw new IllegalPinException();
        }
        // Digits fill from the left and the rest stay 0, so shorter PINs are right-padded with
        // zero digits to 16.
        byte[] pin_a = new byte[DEFAULT_PIN_SIZE];
        for (int i = 0; i < pin.length(); i++) {
            pin_a[i] = (byte)(pin.charAt(i)-'0');
        }
        // pack two decimal digits per byte (BCD)
        byte[] pin_b = new byte[DEFAULT_PIN_SIZE_BYTES];
        // Digit 2i goes in the high nibble and digit 2i+1 in the low: "1234" packs to 0x12, 0x34
        // followed by six 0x00 bytes.
        for (int i = 0; i < pin_b.length; i++) {
            pin_b[i] = (byte)((pin_a[i*2] << 4) | pin_a[i*2+1]);
        }
        return pin_b;
    }

    @Override
    public void validatePin(PinType pinType, String pin) throws IllegalPinException, InvalidPinException, ServiceException {
        // Packs first, so a malformed PIN fails locally without sending anything to the card.
        this.validatePin(pinType, strToPin(pin));
    }

    private void validatePin(PinType pinType, byte[] pin) throws IllegalPinException, InvalidPinException, ServiceException {
        try {
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_VALIDATE_PIN, pinType.val(), ZERO, pin);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                // The low nibble of a 0x63Cx status is the tries left: 0x63C2 yields
                // InvalidPinException(2).
                if ((sw & 0xfff0) == SW_PIN_TRIES) {
                    throw new InvalidPinException(sw & 0x000f);
                } else if (sw == 0x6B00) {
                    throw new IllegalPinException();
                }
            }
            throw new ServiceException(t);
        }
    }

    @Override
    public void invalidatePin(PinType pinType) throws ServiceException {
        try {
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_INVALIDATE_PIN, pinType.val(), ZERO, ZERO);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    /**
     * Only 0x9000 counts as success; the exception keeps the response so callers can read its
     * status word.
     */
    private void checkSuccess(ResponseAPDU responseAPDU) throws CardErrorException {
        if ( responseAPDU.getSW() != 0x9000 )
            throw new CardErrorException(responseAPDU);
    }

    @Override
    public PublicKey generateKeyPair(ASN1ObjectIdentifier curve) throws ServiceException, PinIsNotValidatedException, InvalidAlgorithmParameterException {
        // An unknown OID yields null and ends in InvalidAlgorithmParameterException at the bottom
        // without any card traffic.
        ECDomainParameters domainParameters = ECOzDSTNamedCurves.getByOID(curve);
        if (domainParameters != null) {
            // Values are fixed-width unsigned big-endian: 32 bytes each for a, b, p and n, 4 for
            // the cofactor, and G as X then Y in 64 bytes; getPublicKey reads the same widths from
            // the key file.
            byte[] a = toByteArray(domainParameters.getCurve().getA().toBigInteger(), 32);
            byte[] b = toByteArray(domainParameters.getCurve().getB().toBigInteger(), 32);
            // The cast requires a prime-field curve; getQ supplies its field prime.
            byte[] p = toByteArray(((ECCurve.Fp)domainParameters.getCurve()).getQ(), 32);
            byte[] n = toByteArray(domainParameters.getN(), 32);
            byte[] h = toByteArray(domainParameters.getH(), 4);
            byte[] Gx = toByteArray(domainParameters.getG().getXCoord().toBigInteger(), 32);
            byte[] Gy = toByteArray(domainParameters.getG().getYCoord().toBigInteger(), 32);
            byte[] g = new byte[64];
            System.arraycopy(Gx, 0, g, 0, 32);
            System.arraycopy(Gy, 0, g, 32, 32);

            // All six parameters are loaded before the generate command; a failure here propagates
            // from setCurveParameter and no key is generated.
            setCurveParameter(CurveParameter.A, a);
            setCurveParameter(CurveParameter.B, b);
            setCurveParameter(CurveParameter.P, p);
            setCurveParameter(CurveParameter.N, n);
            setCurveParameter(CurveParameter.H, h);
            setCurveParameter(CurveParameter.G, g);

            byte[] q;

            try {
                CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_GENERATE_KEY, ZERO, ZERO, ZERO);
                ResponseAPDU responseAPDU = service.transmit(commandAPDU);

                this.checkSuccess(responseAPDU);
                // The reply must hold the public point as X then Y, 32 bytes each, which
                // makePublicKey splits.
                q = responseAPDU.getData();

            } catch (Throwable t) {
                if (t instanceof CardErrorException) {
                    short sw = (short) ((CardErrorException)t).getResponse().getSW();
                    if (sw == SW_PIN_IS_NOT_VALIDATED) {
                        throw new PinIsNotValidatedException(t);
                    }
                }
                throw new ServiceException(t);
            }
            // The key is rebuilt from the same encodings that were sent, so the curve is found
            // again by value rather than by OID.
            return makePublicKey(a, b, p, n, h, g, q);
        }
        throw new InvalidAlgorithmParameterException("unknown curve: "+curve);
    }

    /**
     * Scans each registered curve, re-encodes it exactly as generateKeyPair does, and stops at the
     * first whose six encodings all match; name keeps that curve's name because the loop breaks
     * there.
     */
    private PublicKey makePublicKey(byte[] a, byte[] b, byte[] p, byte[] n, byte[] h, byte[] g, byte[] q) throws InvalidAlgorithmParameterException {
        ECDomainParameters domainParameters = null;
        String name = null;
        for (Enumeration<String> names = ECOzDSTNamedCurves.getNames(); names.hasMoreElements(); ) {
            name = names.nextElement();
            ECDomainParameters dp = ECOzDSTNamedCurves.getByName(name);
            byte[] a1 = toByteArray(dp.getCurve().getA().toBigInteger(), 32);
            byte[] b1 = toByteArray(dp.getCurve().getB().toBigInteger(), 32);
            byte[] p1 = toByteArray(((ECCurve.Fp) dp.getCurve()).getQ(), 32);
            byte[] n1 = toByteArray(dp.getN(), 32);
            byte[] h1 = toByteArray(dp.getH(), 4);
            byte[] Gx = toByteArray(dp.getG().getXCoord().toBigInteger(), 32);
            byte[] Gy = toByteArray(dp.getG().getYCoord().toBigInteger(), 32);
            byte[] g1 = new byte[64];
            System.arraycopy(Gx, 0, g1, 0, 32);
            System.arraycopy(Gy, 0, g1, 32, 32);
            if (
                Arrays.equals(a, a1) &&
                Arrays.equals(b, b1) &&
                Arrays.equals(p, p1) &&
                Arrays.equals(n, n1) &&
                Arrays.equals(h, h1) &&
                Arrays.equals(g, g1)
            ) {
                domainParameters = dp;
                break;
            }
        }
        // No match, including an empty registry, throws instead of building a key on unrecognised
        // parameters.
        if (domainParameters == null) {
            throw new InvalidAlgorithmParameterException("unknown curve");
        }
        // Q is built from the first 64 bytes of q as unsigned X and Y coordinates.
        ECPoint Q = domainParameters.getCurve().createPoint(
                new BigInteger(1, getBytes(q, 0, 32)),
                new BigInteger(1, getBytes(q, 32, 32))
        );
        ECPublicKeyParameters pub = new ECPublicKeyParameters(Q, domainParameters);
        // The named spec carries the matched curve's name, generator, order, cofactor and seed, so
        // the key reports a named curve.
        ECParameterSpec parameterSpec = new ECNamedCurveSpec(
                name,
                domainParameters.getCurve(),
                domainParameters.getG(),
                domainParameters.getN(),
                domainParameters.getH(),
                domainParameters.getSeed()
        );
        return new YTECOzDSTPublicKey(
                "OZDST-1092-2009-2",
                pub,
                parameterSpec);
    }

    @Override
    public void setCurveParameter(CurveParameter curveParameter, byte[] value) throws PinIsNotValidatedException, ServiceException {
        try {
            // The parameter kind travels in P1 and its encoded value as command data.
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_SET_CURVE_PARAM, curveParameter.val(), ZERO, value);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                if (sw == SW_PIN_IS_NOT_VALIDATED) {
                    throw new PinIsNotValidatedException(t);
                }
            }
            throw new ServiceException(t);
        }
    }

    @Override
    public PublicKey getPublicKey() throws FileNotFoundException, ServiceException, InvalidAlgorithmParameterException {
        // Key file layout in bytes: a 0-31, b 32-63, p 64-95, n 96-127, h 128-131, G 132-195, Q
        // 196-259, 260 in total.
        byte[] public_key = readAllFile(FileType.USER_PUBLIC_KEY);
        byte[] a = Arrays.copyOfRange(public_key, 0, 32);
        byte[] b = Arrays.copyOfRange(public_key, 32, 64);
        byte[] p = Arrays.copyOfRange(public_key, 64, 96);
        byte[] n = Arrays.copyOfRange(public_key, 96, 128);
        byte[] h = Arrays.copyOfRange(public_key, 128, 132);
        byte[] g = Arrays.copyOfRange(public_key, 132, 196);
        byte[] q = Arrays.copyOfRange(public_key, 196, 260);
        return makePublicKey(a, b, p, n, h, g, q);
    }

    @Override
    public byte[] sign(byte[] hash) throws ServiceException {
        try {
            // The hash goes unchanged as command data and the card's reply is returned as the
            // signature; there is no PIN-specific mapping here.
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_SIGN, ZERO, ZERO, hash);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
            return responseAPDU.getData();
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
    }

    /**
     * Right-aligns the low-order bytes of value into length bytes, dropping the leading sign byte
     * BigInteger adds when the top bit is set: a 256-bit value with its top bit set yields 33
     * bytes, of which the last 32 are copied, and a cofactor of 1 becomes 0, 0, 0, 1.
     */
    private static byte[] toByteArray(BigInteger value, int length) {
        byte[] bn = value.toByteArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < (bn.length>32?32:bn.length); i++) {
            bytes[length-i-1] = bn[bn.length-1-i];
        }
        for (int i = 0; i < length-bn.length; i++) {
            bytes[i] = 0;
        }
        return bytes;
    }

    /**
     * Plain slice copy; throws ArrayIndexOutOfBoundsException when offset + length runs past the
     * end of array.
     */
    public static byte[] getBytes(byte[] array, int offset, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = array[offset + i];
        }
        return bytes;
    }

    @Override
    public PKCS10CertificationRequest createPkcs10(ASN1ObjectIdentifier curve, X500Name subject, Provider provider, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes) throws ServiceException, PinIsNotValidatedException, InvalidAlgorithmParameterException, IOException, NoSuchAlgorithmException {
            // Generates a fresh key pair on the card for this curve, so the request carries the
            // new key and the exceptions of generateKeyPair pass through unwrapped.
            PublicKey publicKey = this.generateKeyPair(curve);
            JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
            // Null means no attributes; each map entry becomes one request attribute.
            if (attributes != null) {
                for (ASN1ObjectIdentifier oid : attributes.keySet()) {
                    builder.addAttribute(oid, attributes.get(oid));
                }
            }
            // Signed with a content signer built from this service and the given provider.
            PKCS10CertificationRequest request = builder.build(new TokenContentSignerBuilder(this, provider).build());
            byte[] pkcs10 = request.getEncoded();

            // The file is created with the encoded length before writing, because writeAllFile
            // takes its chunk count from the size recorded on the card.
            createFile(Service.FileType.USER_CSR, (short) pkcs10.length);
            writeAllFile(Service.FileType.USER_CSR, pkcs10);

        return request;
    }

    @Override
    public void cleanAll(CleanMode mode) throws ServiceException, PinIsNotValidatedException {
        try {
            // The mode goes in P1; status 0x63D0 maps to PinIsNotValidatedException and any other
            // failure to ServiceException.
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_CLEAN_ALL, mode.val(), ZERO, ZERO);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                if (sw == SW_PIN_IS_NOT_VALIDATED) {
                    throw new PinIsNotValidatedException(t);
                }
            }
            throw new ServiceException(t);
        }
    }

    @Override
    public void changePin(PinType pinType, String pin) throws ServiceException, PinIsNotValidatedException, IllegalPinException {
        // Packed before the try, so a malformed PIN throws IllegalPinException without contacting
        // the card.
        byte[] pin_a = strToPin(pin);
        try {
            // The PIN type goes in P1 and the packed 8-byte PIN as command data.
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_CHANGE_PIN, pinType.val(), ZERO, pin_a);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                if (sw == SW_PIN_IS_NOT_VALIDATED) {
                    throw new PinIsNotValidatedException(t);
                }
            }
            throw new ServiceException(t);
        }
    }

    @Override
    public void resetPin(PinType pinType) throws ServiceException, PinIsNotValidatedException {
        try {
            // Only the PIN type is sent; no new PIN value travels with this command.
            CommandAPDU commandAPDU = new CommandAPDU(ZERO, INS_RESET_PIN, pinType.val(), ZERO, ZERO);
            ResponseAPDU responseAPDU = service.transmit(commandAPDU);

            this.checkSuccess(responseAPDU);
        } catch (Throwable t) {
            if (t instanceof CardErrorException) {
                short sw = (short) ((CardErrorException)t).getResponse().getSW();
                if (sw == SW_PIN_IS_NOT_VALIDATED) {
                    throw new PinIsNotValidatedException(t);
                }
            }
            throw new ServiceException(t);
        }
    }
}
