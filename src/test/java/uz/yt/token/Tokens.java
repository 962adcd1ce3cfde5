package uz.yt.token;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.bouncycastle.util.encoders.Hex;

import net.sf.scuba.smartcards.CardEvent;
import net.sf.scuba.smartcards.CardManager;
import net.sf.scuba.smartcards.CardTerminalListener;
import net.sf.scuba.smartcards.TerminalCardService;
import net.sourceforge.gpj.cardservices.AID;
import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.store.TokenStore;
import vicc.VirtualToken;

/** The tests' TokenManager, with stand-in tokens in the vpcd readers 00 00 and 00 01 of the PC/SC host. */
public class Tokens {

    /**
     * Ports that insert connects to on localhost, one per reader.
     */
    public static final int READER_0 = 35963, READER_1 = 35964;
    /** The applet of stubs/token.cap. */
    public static final AID TOKEN_APPLET = new AID(new byte[] {(byte) 0xA0, 0x00, 0x00, 0x05, 0x59, 0x54, 0x01, 0x01});

    /** Parameters that the tests' provider hands out instead of the defaults while set. */
    static volatile TokenConnectionParams wrongKeys;

    /**
     * Built once per test JVM. The lambda reads wrongKeys on every connection, so tests switch
     * keys without another manager, and the field is volatile because the polling threads read it.
     */
    public static final TokenManager MANAGER = TokenManager.getInstance((service, params) -> wrongKeys != null ? wrongKeys : params);

    private static final List<VirtualToken> inserted = new CopyOnWriteArrayList<>();
    /**
     * Names of the terminals that CardManager reports as holding a card. The listener threads
     * write it while removeAll reads it.
     */
    private static final Set<String> readersWithCard = ConcurrentHashMap.newKeySet();

    static {
        CardManager.getInstance().addCardTerminalListener(new CardTerminalListener() {
            public void cardInserted(CardEvent event) {
                readersWithCard.add(((TerminalCardService) event.getService()).getTerminal().getName());
            }

            public void cardRemoved(CardEvent event) {
                readersWithCard.remove(((TerminalCardService) event.getService()).getTerminal().getName());
            }
        });
    }

    /** Inserts a stand-in token whose chip id gives this uid. */
    public static VirtualToken insert(int reader, String uid) throws IOException {
        // The uid must be hex apart from dashes. Each 8-digit group gives 4 bytes of the chip id.
        VirtualToken token = new VirtualToken("localhost", reader, Hex.decode(uid.replace("-", "")));
        token.start();
        inserted.add(token);
        return token;
    }

    /** Takes every stand-in token out, and waits until the readers' polling has seen them go. */
    public static void removeAll() throws IOException {
        for (VirtualToken token : inserted) {
            token.close();
        }
        inserted.clear();
        // Waits until every removal has been seen, so the next test can't find a card left over
        // from this one.
        await(() -> readersWithCard.isEmpty() ? true : null);
    }

    public static void loadTokenCap(TokenStore store) throws Exception {
        try (InputStream cap = new FileInputStream("stubs/token.cap")) {
            store.loadAndInstallCap(cap);
        }
    }

    /** The store of the token with this uid, once the reader's polling has tracked it. */
    public static TokenStore store(String uid) {
        return await(() -> MANAGER.listTokenStores().stream()
                .filter(store -> store.getChipId().createCardUniqueIdentifier().equals(uid)).findFirst().orElse(null));
    }

    /**
     * Polls every 100 ms for up to 20 seconds. null means "not yet", so a condition has to return
     * some non-null value once met, as removeAll does with true.
     */
    public static <T> T await(Supplier<T> condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        for (T value; System.currentTimeMillis() < deadline; ) {
            if ((value = condition.get()) != null) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // fail throws, so nothing is returned here.
        return fail("the reader's polling did not get there in time");
    }
}
