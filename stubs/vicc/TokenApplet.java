/*
 * Stand-in device, not the real token: the token applet as each instance on the VirtualToken card answers it.
 * PINs, name, files in 128-byte chunks, random, clean all, curve parameters, key generation and signing
 * with BouncyCastle's ECGOST3410Signer.
 */
package vicc;

import static net.sourceforge.gpj.cardservices.GlobalPlatformService.concat;
import static vicc.VirtualToken.ok;
import static vicc.VirtualToken.sw;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.gpj.cardservices.AID;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

class TokenApplet {

    private static final int INIT = 0, USER = 1, RESET = 2, TRIES = 3, MEMORY = 8192, CHUNK = 128;
    private static final byte[][] DEFAULT_PINS = {pin("0000"), pin("1111"), pin("2222")};
    private static final int SW_PIN_IS_NOT_VALIDATED = 0x63D0;

    final AID packageAID;
    private final SecureRandom random = new SecureRandom();
    private final byte[][] pins = new byte[3][];
    private final int[] tries = new int[3];
    private final boolean[] validated = new boolean[3];
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[][] curve = new byte[7][];
    private byte[] name = new byte[80];
    private ECPrivateKeyParameters key;

    TokenApplet(AID packageAID) {
        this.packageAID = packageAID;
        for (int type = INIT; type <= RESET; type++) {
            resetPin(type);
        }
    }

    byte[] process(int ins, int p1, int p2, byte[] data) {
        byte[] file = files.get(p1);
        if ((ins == 0x20 || ins == 0x30 || ins == 0x31 || ins == 0x41) && file == null) {
            return sw(0x6A82);
        } else if (ins >= 0xF0 && ins != 0xF3 && p1 > RESET) {
            return sw(0x6B00);
        } else if ((ins == 0x11 || ins == 0x60 || ins == 0x61 || ins == 0x62) && !validated[USER]
                || ins == 0xF2 && !validated[p1] || ins == 0xF4 && !validated[RESET] || ins == 0xF3 && !validated[INIT]) {
            return sw(SW_PIN_IS_NOT_VALIDATED);
        }
        switch (ins) {
            case 0xA0:
                int free = free();
                int flags = tries[INIT] | tries[USER] << 2 | tries[RESET] << 4
                        | (validated[INIT] ? 0x40 : 0) | (validated[USER] ? 0x80 : 0);
                return ok(new byte[] {(byte) flags, (byte) free, (byte) (free >> 8)});
            case 0xA1:
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                return ok(bytes);
            case 0x10:
                return ok(name);
            case 0x11:
                name = Arrays.copyOf(data, 80);
                break;
            case 0x21:
                files.remove(p1);
                int size = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                if (size > free()) {
                    return sw(0x6A84);
                }
                files.put(p1, new byte[size]);
                break;
            case 0x20:
                return ok(new byte[] {(byte) (file.length >> 8), (byte) file.length});
            case 0x30:
                return ok(Arrays.copyOfRange(file, p2 * CHUNK, Math.min(file.length, p2 * CHUNK + CHUNK)));
            case 0x31:
                System.arraycopy(data, 0, file, p2 * CHUNK, data.length);
                break;
            case 0x41:
                files.remove(p1);
                break;
            case 0xF0:
                if (tries[p1] == 0) {
                    return sw(0x63C0);
                } else if (!Arrays.equals(pins[p1], data)) {
                    return sw(0x63C0 | --tries[p1]);
                }
                validated[p1] = true;
                tries[p1] = TRIES;
                break;
            case 0xF1:
                validated[p1] = false;
                break;
            case 0xF2:
                pins[p1] = data;
                break;
            case 0xF4:
                resetPin(p1);
                break;
            case 0xF3:
                name = new byte[80];
                files.clear();
                key = null;
                for (int type = INIT; p1 == 0 && type <= RESET; type++) {
                    resetPin(type);
                }
                break;
            case 0x60:
                curve[p1] = data;
                break;
            case 0x61:
                return generateKey();
            case 0x62:
                if (key == null) {
                    return sw(0x6985);
                }
                ECGOST3410Signer signer = new ECGOST3410Signer();
                signer.init(true, new ParametersWithRandom(key, random));
                BigInteger[] rs = signer.generateSignature(data);
                return ok(concat(BigIntegers.asUnsignedByteArray(32, rs[1]), BigIntegers.asUnsignedByteArray(32, rs[0])));
            default:
                return sw(0x6D00);
        }
        return sw(0x9000);
    }

    /** Curve parameters 1..6 are A, B, P, N, H and G (X | Y); the USER_PUBLIC_KEY file gets them with Q. */
    private byte[] generateKey() {
        if (Arrays.asList(curve).subList(1, 7).contains(null)) {
            return sw(0x6985);
        }
        BigInteger n = new BigInteger(1, curve[4]), h = new BigInteger(1, curve[5]);
        ECCurve fp = new ECCurve.Fp(new BigInteger(1, curve[3]), new BigInteger(1, curve[1]), new BigInteger(1, curve[2]), n, h);
        ECPoint g = fp.createPoint(new BigInteger(1, Arrays.copyOf(curve[6], 32)), new BigInteger(1, Arrays.copyOfRange(curve[6], 32, 64)));
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(fp, g, n, h), random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        key = (ECPrivateKeyParameters) pair.getPrivate();
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        byte[] xy = concat(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
        files.put(0x03, concat(curve[1], curve[2], curve[3], curve[4], curve[5], curve[6], xy));
        return ok(xy);
    }

    private int free() {
        return MEMORY - files.values().stream().mapToInt(f -> f.length).sum();
    }

    private void resetPin(int type) {
        pins[type] = DEFAULT_PINS[type];
        tries[type] = TRIES;
        validated[type] = false;
    }

    /** Packs decimal digits two to a byte, as TokenService sends a PIN. */
    private static byte[] pin(String digits) {
        byte[] packed = new byte[8];
        for (int i = 0; i < digits.length(); i++) {
            packed[i / 2] |= (digits.charAt(i) - '0') << (i % 2 == 0 ? 4 : 0);
        }
        return packed;
    }
}
