/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices, on no registry): GlobalPlatform 2.1.1 card management over
 * a scuba CardService. It supports what this library uses: SCP02 with the static keys as given (no diversification)
 * and apdu mode 0 (clear); anything else fails with IllegalArgumentException.
 */
package net.sourceforge.gpj.cardservices;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sourceforge.gpj.cardservices.exceptions.GPDeleteException;
import net.sourceforge.gpj.cardservices.exceptions.GPInstallForLoadException;
import net.sourceforge.gpj.cardservices.exceptions.GPLoadException;
import net.sourceforge.gpj.cardservices.exceptions.GPMakeSelectableException;
import net.sourceforge.gpj.cardservices.exceptions.GPSecurityDomainSelectionException;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;

public class GlobalPlatformService {

    public static final byte[] ISD_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00};
    private static final int SW_NO_MORE_DATA = 0x6A88;

    private final CardService service;
    private final Map<Integer, byte[][]> keys = new HashMap<>();

    public GlobalPlatformService(CardService service) {
        this.service = service;
    }

    /** Selects the issuer security domain. */
    public void open() throws GPSecurityDomainSelectionException, CardServiceException {
        if (service.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, ISD_AID)).getSW() != 0x9000) {
            throw new GPSecurityDomainSelectionException("could not select the issuer security domain");
        }
    }

    public void setKeys(int keySet, byte[] enc, byte[] mac, byte[] dek, int diversification) {
        if (diversification != 0) {
            throw new IllegalArgumentException("key diversification is not supported");
        }
        keys.put(keySet, new byte[][] {enc, mac, dek});
    }

    /** Opens an SCP02 secure channel with the selected application's security domain. */
    public void openSecureChannel(int keySet, int keyId, int scpVersion, int apduMode, boolean gemalto)
            throws IllegalArgumentException, CardServiceException {
        byte[][] staticKeys = keys.get(keySet);
        if (staticKeys == null || scpVersion != 0 || apduMode != 0 || gemalto) {
            throw new IllegalArgumentException("only SCP02 in clear mode with keys that are set is supported");
        }
        byte[] hostChallenge = new byte[8];
        new SecureRandom().nextBytes(hostChallenge);
        byte[] answer = check(new CommandAPDU(0x80, 0x50, keySet, keyId, hostChallenge, 256), "INITIALIZE UPDATE");
        if (answer.length != 28 || answer[11] != 0x02) {
            throw new CardServiceException("the card does not answer INITIALIZE UPDATE with SCP02");
        }
        byte[] counter = Arrays.copyOfRange(answer, 12, 14);
        byte[] cardChallenge = Arrays.copyOfRange(answer, 14, 20);
        byte[] sessionEnc = sessionKey(staticKeys[0], 0x0182, counter);
        byte[] cardCryptogram = cryptogram(sessionEnc, concat(hostChallenge, counter, cardChallenge));
        if (!Arrays.equals(cardCryptogram, Arrays.copyOfRange(answer, 20, 28))) {
            throw new CardServiceException("card cryptogram does not match: wrong keys");
        }
        byte[] hostCryptogram = cryptogram(sessionEnc, concat(counter, cardChallenge, hostChallenge));
        byte[] header = {(byte) 0x84, (byte) 0x82, (byte) apduMode, 0x00, 0x10};
        byte[] mac = retailMac(sessionKey(staticKeys[1], 0x0101, counter), concat(header, hostCryptogram));
        check(new CommandAPDU(0x84, 0x82, apduMode, 0x00, concat(hostCryptogram, mac)), "EXTERNAL AUTHENTICATE");
    }

    public AIDRegistry getStatus() throws CardServiceException {
        AIDRegistry registry = new AIDRegistry();
        readStatus(0x40, registry.applets);
        readStatus(0x10, registry.packages);
        return registry;
    }

    private void readStatus(int p1, List<AIDRegistryEntry> entries) throws CardServiceException {
        ResponseAPDU response = transmit(new CommandAPDU(0x80, 0xF2, p1, 0x00, new byte[] {0x4F, 0x00}, 256));
        if (response.getSW() == SW_NO_MORE_DATA) {
            return;
        }
        byte[] data = check(response, "GET STATUS");
        for (int i = 0; i < data.length; ) {
            AID aid = new AID(Arrays.copyOfRange(data, i + 1, i + 1 + data[i]));
            i += data[i] + 3;
            List<AID> modules = new ArrayList<>();
            for (int n = p1 == 0x10 ? data[i++] : 0; n > 0; n--, i += data[i] + 1) {
                modules.add(new AID(Arrays.copyOfRange(data, i + 1, i + 1 + data[i])));
            }
            entries.add(new AIDRegistryEntry(aid, modules));
        }
    }

    public void deleteAID(AID aid, boolean deleteDeps) throws GPDeleteException, CardServiceException {
        ResponseAPDU response = transmit(new CommandAPDU(0x80, 0xE4, 0x00, deleteDeps ? 0x80 : 0x00, tlv(0x4F, aid.getBytes())));
        if (response.getSW() != 0x9000) {
            throw new GPDeleteException("DELETE of " + aid + " failed: " + Integer.toHexString(response.getSW()));
        }
    }

    public void loadCapFile(CapFile cap, boolean includeDebug, boolean separateComponents, int blockSize,
            boolean loadParam, boolean useHash) throws GPInstallForLoadException, GPLoadException, CardServiceException {
        if (includeDebug || separateComponents || loadParam) {
            throw new IllegalArgumentException("debug components, separate components and load parameters are not supported");
        }
        byte[] loadFile = cap.getLoadFile();
        byte[] hash = new byte[0];
        if (useHash) {
            try {
                hash = MessageDigest.getInstance("SHA-1").digest(loadFile);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        byte[] install = concat(lv(cap.getPackageAID().getBytes()), lv(new byte[0]), lv(hash), new byte[] {0x00, 0x00});
        ResponseAPDU response = transmit(new CommandAPDU(0x80, 0xE6, 0x02, 0x00, install, 256));
        if (response.getSW() != 0x9000) {
            throw new GPInstallForLoadException("INSTALL [for load] failed: " + Integer.toHexString(response.getSW()));
        }
        for (int offset = 0, block = 0; offset < loadFile.length; offset += blockSize, block++) {
            boolean last = offset + blockSize >= loadFile.length;
            byte[] data = Arrays.copyOfRange(loadFile, offset, Math.min(offset + blockSize, loadFile.length));
            response = transmit(new CommandAPDU(0x80, 0xE8, last ? 0x80 : 0x00, block, data, 256));
            if (response.getSW() != 0x9000) {
                throw new GPLoadException("LOAD of block " + block + " failed: " + Integer.toHexString(response.getSW()));
            }
        }
    }

    public void installAndMakeSelecatable(AID packageAID, AID appletAID, AID instanceAID, byte privileges,
            byte[] installParams, byte[] installToken) throws GPMakeSelectableException, CardServiceException {
        byte[] data = concat(lv(packageAID.getBytes()), lv(appletAID.getBytes()),
                lv((instanceAID == null ? appletAID : instanceAID).getBytes()), new byte[] {0x01, privileges},
                lv(installParams == null ? new byte[] {(byte) 0xC9, 0x00} : installParams),
                lv(installToken == null ? new byte[0] : installToken));
        ResponseAPDU response = transmit(new CommandAPDU(0x80, 0xE6, 0x0C, 0x00, data, 256));
        if (response.getSW() != 0x9000) {
            throw new GPMakeSelectableException("INSTALL [for install] of " + appletAID + " failed: "
                    + Integer.toHexString(response.getSW()));
        }
    }

    /** Sends a command through the open channel; in apdu mode 0 (clear) it goes as it is. */
    public ResponseAPDU transmit(CommandAPDU command) throws IllegalStateException, CardServiceException {
        return service.transmit(command);
    }

    private byte[] check(CommandAPDU command, String name) throws CardServiceException {
        return check(transmit(command), name);
    }

    private static byte[] check(ResponseAPDU response, String name) throws CardServiceException {
        if (response.getSW() != 0x9000) {
            throw new CardServiceException(name + " failed", response.getSW());
        }
        return response.getData();
    }

    /** SCP02 session key: 3DES-CBC with the static key over constant | sequence counter | zeros. */
    public static byte[] sessionKey(byte[] staticKey, int constant, byte[] counter) {
        byte[] derivation = new byte[16];
        derivation[0] = (byte) (constant >> 8);
        derivation[1] = (byte) constant;
        System.arraycopy(counter, 0, derivation, 2, 2);
        return encrypt(staticKey, derivation);
    }

    /** SCP02 card or host cryptogram: the last 8 bytes of 3DES-CBC over the data padded with 80 00... */
    public static byte[] cryptogram(byte[] sessionEnc, byte[] data) {
        byte[] out = encrypt(sessionEnc, concat(data, new byte[] {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0}));
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    /** ISO 9797-1 MAC algorithm 3 with ICV zero and padding 80 00... */
    public static byte[] retailMac(byte[] sessionMac, byte[] data) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(sessionMac));
        mac.update(data, 0, data.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] encrypt(byte[] key, byte[] data) {
        CBCModeCipher cipher = CBCBlockCipher.newInstance(new DESedeEngine());
        cipher.init(true, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) {
            cipher.processBlock(data, i, out, i);
        }
        return out;
    }

    public static byte[] lv(byte[] value) {
        return concat(new byte[] {(byte) value.length}, value);
    }

    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] {(byte) tag}, lv(value));
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
