/*
 * Stand-in device, not the real token: a plain virtual token card for the vpcd reader driver (vsmartcard) of pcscd.
 * It connects to a vpcd port as a card (connecting inserts it, close() removes it) and answers as the issuer
 * security domain: the chip id (GET DATA 9F7F), SELECT, SCP02 with the all-zero static keys, GET STATUS, DELETE,
 * INSTALL and LOAD. Each applet instance installed on it answers as a TokenApplet.
 * Start: java vicc.VirtualToken PORT CHIP_ID_HEX [HOST]; HOST defaults to the vpcd.host setting, else localhost.
 */
package vicc;

import static net.sourceforge.gpj.cardservices.GlobalPlatformService.concat;
import static net.sourceforge.gpj.cardservices.GlobalPlatformService.cryptogram;
import static net.sourceforge.gpj.cardservices.GlobalPlatformService.lv;
import static net.sourceforge.gpj.cardservices.GlobalPlatformService.retailMac;
import static net.sourceforge.gpj.cardservices.GlobalPlatformService.sessionKey;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.gpj.cardservices.AID;
import net.sourceforge.gpj.cardservices.GlobalPlatformService;

import org.bouncycastle.util.encoders.Hex;

public class VirtualToken extends Thread implements Closeable {

    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final byte[] STATIC_KEY = new byte[16];
    private static final AID ISD = new AID(GlobalPlatformService.ISD_AID);

    private final Socket socket;
    private final byte[] chipId;
    private final SecureRandom random = new SecureRandom();
    private final Map<AID, List<AID>> packages = new LinkedHashMap<>();
    private final Map<AID, TokenApplet> instances = new LinkedHashMap<>();
    private TokenApplet selected;
    private boolean channel;
    private int counter;
    private byte[] hostCryptogram, sessionMac;
    private AID loading;
    private ByteArrayOutputStream loadFile;

    public VirtualToken(String host, int port, byte[] chipId) throws IOException {
        this.chipId = chipId;
        socket = new Socket(host, port);
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 2 ? args[2] : System.getProperty("vpcd.host", "localhost");
        new VirtualToken(host, Integer.parseInt(args[0]), Hex.decode(args[1])).run();
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = message.length > 1 ? process(message) : message[0] == 0x04 ? ATR : null;
                if (message.length == 1 && message[0] != 0x04) {
                    selected = null;
                    channel = false;
                }
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the socket is closed: the card is out of the reader
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private byte[] process(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        try {
            if (ins == 0xA4 && p1 == 0x04) {
                AID aid = new AID(data);
                if (!aid.equals(ISD) && !instances.containsKey(aid)) {
                    return sw(0x6A82);
                }
                selected = instances.get(aid);
                channel = false;
                return sw(0x9000);
            } else if (ins == 0x50) {
                return initializeUpdate(data);
            } else if (ins == 0x82) {
                // The security level in P1 is ignored, and later commands get no C-MAC check,
                // unlike an SCP02 card opened at a MAC level.
                channel = hostCryptogram != null
                        && Arrays.equals(concat(hostCryptogram, retailMac(sessionMac, Arrays.copyOf(apdu, 13))), data);
                hostCryptogram = null;
                return sw(channel ? 0x9000 : 0x6300);
            } else if (selected != null) {
                return selected.process(ins, p1, p2, data);
            } else if (ins == 0xCA && p1 == 0x9F && p2 == 0x7F) {
                return ok(chipId);
            } else if (ins != 0xF2 && ins != 0xE4 && ins != 0xE6 && ins != 0xE8) {
                return sw(0x6D00);
            } else if (!channel) {
                return sw(0x6982);
            } else if (ins == 0xF2) {
                return getStatus(p1);
            } else if (ins == 0xE4) {
                AID aid = new AID(field(data, 1));
                if (packages.remove(aid) != null) {
                    // The package's instances go too, whatever P2 says; a GlobalPlatform card
                    // deletes related objects only when P2 asks for it and otherwise refuses while
                    // instances exist.
                    instances.values().removeIf(applet -> applet.packageAID.equals(aid));
                } else if (instances.remove(aid) == null) {
                    return sw(0x6A88);
                }
                return sw(0x9000);
            } else if (ins == 0xE6) {
                return install(p1, data);
            }
            return load(p1, data);
        } catch (RuntimeException e) {
            return sw(0x6A80);
        }
    }

    private byte[] initializeUpdate(byte[] hostChallenge) {
        byte[] sequence = {(byte) (counter >> 8), (byte) counter++};
        byte[] cardChallenge = new byte[6];
        random.nextBytes(cardChallenge);
        byte[] sessionEnc = sessionKey(STATIC_KEY, 0x0182, sequence);
        sessionMac = sessionKey(STATIC_KEY, 0x0101, sequence);
        hostCryptogram = cryptogram(sessionEnc, concat(sequence, cardChallenge, hostChallenge));
        channel = false;
        // The key diversification data, key version 01 and SCP 02 are fixed here, and the key
        // version asked for in P1 is ignored, whereas a GlobalPlatform card answers with its own
        // values and refuses a key version it does not hold.
        return ok(concat(new byte[10], new byte[] {0x01, 0x02}, sequence, cardChallenge,
                cryptogram(sessionEnc, concat(hostChallenge, sequence, cardChallenge))));
    }

    private byte[] getStatus(int p1) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (p1 == 0x40) {
            // The life cycle is fixed at SELECTABLE (07), with privileges 00, and P2 and the
            // search criteria in the data are ignored; a GlobalPlatform card reports each object's
            // real state and filters by the criteria.
            instances.keySet().forEach(aid -> out.writeBytes(concat(lv(aid.getBytes()), new byte[] {0x07, 0x00})));
        } else if (p1 == 0x10) {
            packages.forEach((aid, modules) -> {
                out.writeBytes(concat(lv(aid.getBytes()), new byte[] {0x01, 0x00, (byte) modules.size()}));
                modules.forEach(module -> out.writeBytes(lv(module.getBytes())));
            });
        } else {
            return sw(0x6B00);
        }
        return out.size() == 0 ? sw(0x6A88) : ok(out.toByteArray());
    }

    private byte[] install(int p1, byte[] data) {
        AID packageAID = new AID(field(data, 0));
        if (p1 == 0x02) {
            loading = packageAID;
            loadFile = new ByteArrayOutputStream();
            return sw(0x9000);
        }
        int i = data[0] + 1;
        AID module = new AID(field(data, i));
        i += data[i] + 1;
        byte[] instance = field(data, i);
        if (p1 != 0x0C || !packages.getOrDefault(packageAID, List.of()).contains(module)) {
            return sw(0x6A88);
        }
        instances.put(instance.length == 0 ? module : new AID(instance), new TokenApplet(packageAID));
        return sw(0x9000);
    }

    private byte[] load(int p1, byte[] block) {
        if (loadFile == null) {
            return sw(0x6985);
        }
        // The block number in P2 is not checked, though a GlobalPlatform card rejects LOAD blocks
        // out of sequence.
        loadFile.writeBytes(block);
        if (p1 == 0x80) {
            byte[] file = loadFile.toByteArray();
            loadFile = null;
            List<AID> modules = new ArrayList<>();
            for (int i = file[1] == (byte) 0x82 ? 4 : file[1] == (byte) 0x81 ? 3 : 2; i < file.length;
                    i += 3 + ((file[i + 1] & 0xFF) << 8 | file[i + 2] & 0xFF)) {
                for (int n = 0, j = i + 4; file[i] == 0x03 && n < file[i + 3]; n++, j += file[j] + 3) {
                    modules.add(new AID(field(file, j)));
                }
            }
            packages.put(loading, modules);
        }
        return sw(0x9000);
    }

    private static byte[] field(byte[] data, int offset) {
        return Arrays.copyOfRange(data, offset + 1, offset + 1 + data[offset]);
    }

    static byte[] ok(byte[] data) {
        return concat(data, new byte[] {(byte) 0x90, 0x00});
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
