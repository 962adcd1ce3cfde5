/*
 * Checks TokenManager against virtual tokens that Tokens puts into two vpcd readers: tracking,
 * lookup by chip UID, replacement when a token is inserted again, removal, rejection of wrong
 * keys, and package load, list, delete and applet selection. Readers are polled on their own
 * threads, so every test inserts a token and then waits through Tokens.store or Tokens.await
 * before it asserts. MANAGER is one static instance shared by all tests. The after-each hook
 * therefore clears the key override and removes every token, so each test starts from empty
 * readers.
 */
package uz.yt.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.yt.token.Tokens.MANAGER;
import static uz.yt.token.Tokens.READER_0;
import static uz.yt.token.Tokens.READER_1;
import static uz.yt.token.Tokens.TOKEN_APPLET;
import static uz.yt.token.Tokens.insert;
import static uz.yt.token.Tokens.loadTokenCap;
import static uz.yt.token.Tokens.store;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import uz.yt.token.dto.Package;
import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.store.TokenStore;
import vicc.VirtualToken;

class TokenManagerTest {

    /**
     * Tokens.insert strips the dashes and hex-decodes the rest into the chip id, and
     * createCardUniqueIdentifier is expected to give the same dashed string back.
     */
    static final String A = "0a0a0a0a-00000001-00010002-5f000001", B = "0b0b0b0b-00000002-00030004-5f000002";

    @AfterEach
    void removeTokens() throws IOException {
        // Cleared before removal, so a test that fails halfway still leaves the default keys for
        // the next test.
        Tokens.wrongKeys = null;
        // Returns only once the terminal listener has seen every reader go empty.
        Tokens.removeAll();
    }

    @Test
    void tracksTokensInBothReadersAndLooksThemUp() throws IOException {
        insert(READER_0, A);
        insert(READER_1, B);
        TokenStore storeA = store(A), storeB = store(B);
        assertTrue(MANAGER.listTokenStores().containsAll(List.of(storeA, storeB)));
        // lookup must return the very CardService that the tracked store holds, not an equal copy.
        assertSame(storeA.getCardService(), MANAGER.lookup(A));
        assertSame(storeB.getCardService(), MANAGER.lookup(B));
        // A UID that was never inserted gives null.
        assertNull(MANAGER.lookup("00000000-00000000-00000000-00000000"));
    }

    @Test
    void tokenInsertedAgainReplacesItsStore() throws IOException {
        insert(READER_0, A);
        CardService first = store(A).getCardService();
        // The first virtual token stays in reader 0 while a second one with the same chip id goes
        // into reader 1.
        insert(READER_1, A);
        // Waits until lookup gives a service other than the first one, which shows the new
        // insertion replaced the entry for this UID.
        Tokens.await(() -> MANAGER.lookup(A) != first ? MANAGER.lookup(A) : null);
        // Exactly one store may carry the UID, so the replacement must not leave the old store in
        // the list.
        assertEquals(1, MANAGER.listTokenStores().stream()
                .filter(store -> store.getChipId().createCardUniqueIdentifier().equals(A)).count());
    }

    @Test
    void removedAndForceRemovedTokensLeaveTheList() throws IOException {
        VirtualToken a = insert(READER_0, A);
        insert(READER_1, B);
        TokenStore storeB = store(B);
        // Closing the virtual token acts as pulling it out. The manager only learns of it through
        // polling, hence the await.
        a.close();
        Tokens.await(() -> MANAGER.lookup(A) == null ? A : null);
        // Unlike a physical removal, a forced removal must take effect at once, since the asserts
        // below do not wait.
        MANAGER.forceRemoveCard(storeB.getCardService());
        assertNull(MANAGER.lookup(B));
        assertFalse(MANAGER.listTokenStores().contains(storeB));
    }

    @Test
    void wrongKeysLeaveTheTokenUntracked() throws IOException {
        // Sixteen bytes, the length of a two-key 3DES key, so the keys are usable but do not match
        // the card's.
        byte[] wrong = "not the 0 key!!!".getBytes();
        // While set, the test provider in Tokens returns these parameters instead of the defaults
        // for every connection.
        Tokens.wrongKeys = new TokenConnectionParams(wrong, wrong, wrong, 0, 0, 255);
        // Log records are published from the polling thread while the test thread reads them,
        // hence the copy-on-write list.
        List<LogRecord> errors = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                errors.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // A SEVERE record on TokenManager's logger is the only visible sign that tracking the
        // token failed.
        Logger.getLogger(TokenManager.class.getName()).addHandler(handler);
        insert(READER_0, A);
        Tokens.await(() -> errors.stream().filter(error -> error.getLevel() == Level.SEVERE).findAny().orElse(null));
        Logger.getLogger(TokenManager.class.getName()).removeHandler(handler);
        // The token stays in reader 0 but must not be tracked after the failure.
        assertNull(MANAGER.lookup(A));
        Tokens.wrongKeys = null;
        // With the keys restored, a token in the other reader is tracked, so one failure must not
        // stop the polling.
        insert(READER_1, B);
        assertNotNull(store(B));
    }

    @Test
    void loadsListsAndDeletesPackages() throws Exception {
        insert(READER_0, A);
        TokenStore store = store(A);
        // A fresh virtual token holds no packages.
        assertTrue(store.listPackages().isEmpty());
        // Loads the one package of token.cap and installs its applet.
        loadTokenCap(store);
        List<Package> packages = store.listPackages();
        assertEquals(1, packages.size());
        // The package's first applet must be the token applet.
        assertEquals(TOKEN_APPLET, packages.get(0).get(0).getAid());
        store.deletePackage(packages.get(0));
        assertTrue(store.listPackages().isEmpty());
    }

    @Test
    void selectsAnInstalledAppletOnly() throws Exception {
        insert(READER_0, A);
        TokenStore store = store(A);
        // Selecting the applet before it is loaded must fail at the card level.
        assertThrows(CardServiceException.class, () -> store.selectApplet(TOKEN_APPLET));
        loadTokenCap(store);
        assertNotNull(store.selectApplet(TOKEN_APPLET).getStatusInfo());
    }
}
