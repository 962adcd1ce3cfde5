/*
 * Tracks tokens on inserted smart cards by listening to the shared card manager for card and
 * terminal events. When a card is inserted, cardInserted reads its chip id, drops any older entry
 * for the same physical card, and opens a GlobalPlatform secure channel through createTokenStore
 * before storing the TokenStore under that card's service. Card removal and forceRemoveCard delete
 * entries, while lookup and listTokenStores read the same map. The constructor is private, so
 * getInstance must run first; listener registration happens only there.
 */
package uz.yt.token;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;

import net.sf.scuba.smartcards.CardEvent;
import net.sf.scuba.smartcards.CardManager;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CardTerminalEvent;
import net.sf.scuba.smartcards.CardTerminalListener;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.smartcards.TerminalFactoryListener;
import net.sourceforge.gpj.cardservices.GlobalPlatformService;
import net.sourceforge.gpj.cardservices.exceptions.GPSecurityDomainSelectionException;

import uz.yt.token.dto.ChipId;
import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.params.ParametersProvider;
import uz.yt.token.store.TokenStore;

public class TokenManager implements CardTerminalListener, TerminalFactoryListener {

    private final static Logger LOG = Logger.getLogger(TokenManager.class.getName());

    /**
     * One card manager is shared by the whole class, and the singleton registers itself on it as a
     * listener.
     */
    private final static CardManager cardManager = CardManager.getInstance();
    private final ParametersProvider parametersProvider;

    /**
     * Holds one entry per card service. It is concurrent because the listener callbacks add and
     * remove entries while lookup and listTokenStores iterate over it.
     */
    final Map<CardService, TokenStore> stores = new ConcurrentHashMap<>();

    private final static byte INS_SERIAL = (byte) 0xCA;

    private static TokenManager INSTANCE = null;

    /**
     * Initializes card manager
     * FIXME Rename
     *
     * @param parametersProvider Used to provive parameters to authentication with card
     * @return TokenManager that can can you work with cards
     */
    public static TokenManager getInstance(ParametersProvider parametersProvider) {
        // Only the first call creates and registers the instance. Later calls return that same
        // instance and ignore their provider argument.
        if (INSTANCE == null) {
            INSTANCE = new TokenManager(parametersProvider);
            cardManager.addCardTerminalListener(INSTANCE);
            cardManager.addTerminalFactoryListener(INSTANCE);
        }

        return INSTANCE;
    }

    /**
     * Finds the card service whose token has the given unique identifier
     *
     * @param uid card unique identifier
     * @return matching card service, or null if none
     */
    public CardService lookup(String uid) {
        // A linear scan that compares the identifier rebuilt from each store's chip id. It returns
        // the first match or null when the map is empty.
        for(CardService cs: stores.keySet()) {
            if(stores.get(cs).getChipId().createCardUniqueIdentifier().equals(uid))
                return cs;
        }
        return null;
    }

    /**
     * Gets called when the card is inserted
     * Retrives Card Chip Id will be used to track token
     * For this it opens secure channel with Security Domain Applet
     *
     * @param ce Card event
     */
    @Override
    public void cardInserted(CardEvent ce) {
        LOG.log(Level.INFO, "Card insered: {0}", ce.getService());
        CardService service = ce.getService();
        try {
            // Opening is skipped when the service is already open.
            if (!service.isOpen()) {
                service.open();
            }
            // Class 0, instruction INS_SERIAL, P1 0x9F, P2 0x7F. The response data is what
            // ChipId.parse splits into fields.
            CommandAPDU apdu = new CommandAPDU(0, INS_SERIAL, 0x9f, 0x7f);
            ResponseAPDU response = service.transmit(apdu);
            // A non-success status leaves the card untracked and logs nothing.
            if(TokenStore.isSuccess(response)) {
                ChipId id = ChipId.parse(response.getData());
                // Removing the older service first keeps a single entry per physical card. A card
                // re-seen under a new service replaces its stale one. This removal happens before
                // the secure channel opens, so if that step fails the card ends up with no entry
                // at all.
                CardService sameIdService = lookup(id.createCardUniqueIdentifier());
                if(sameIdService != null) {
                    stores.remove(sameIdService);
                }
                TokenStore tokenStore = createTokenStore(service, id, parametersProvider);
                stores.put(service, tokenStore);
            }
        } catch (CardServiceException ex) {
            // Failures are only logged, and the card stays out of the map.
            LOG.log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException | CardException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void cardRemoved(CardEvent ce) {
        LOG.log(Level.INFO, "Card removed: {0}", ce.getService());
        stores.remove(ce.getService());
    }

    @Override
    public void cardTerminalAdded(CardTerminalEvent cte) {
        LOG.log(Level.INFO, "Terminal added: {0}", cte.getTerminal());
    }

    @Override
    public void cardTerminalRemoved(CardTerminalEvent cte) {
        LOG.log(Level.INFO, "Terminal removed: {0}", cte.getTerminal());
    }

    private TokenManager(ParametersProvider parametersProvider) {
        this.parametersProvider = parametersProvider;
    }

    //TODO extract
    public static final byte[] ENC = {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    //TODO extract
    public static final byte[] MAC = {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    //TODO extract
    public static final byte[] DEK = {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    public List<TokenStore> listTokenStores() {
        List<TokenStore> list = new LinkedList<>();
        // Copies the values into a new list, so changing the list does not change the map. Order
        // follows the map's key iteration.
        for(CardService service: stores.keySet()) {
            list.add(stores.get(service));
        }
        return list;
    }

    private TokenStore createTokenStore(CardService service, ChipId chipId, ParametersProvider parametersProvider)
            throws CardServiceException, GPSecurityDomainSelectionException, IllegalArgumentException {

        // These are the defaults: diversification 0, APDU mode 0 and load size 255. The provider
        // sees them along with the service and may return different parameters.
        TokenConnectionParams params = new TokenConnectionParams(ENC, MAC, DEK, 0, 0, 255);
        if(parametersProvider != null) {
            params = parametersProvider.provide(service, params);
        }

        GlobalPlatformService gps = new GlobalPlatformService(service);
        // The GlobalPlatform service must be open and its secure channel established before the
        // TokenStore is built around it.
        gps.open();
        TokenStore.openSecureChannel(gps, params);

        return new TokenStore(service, gps, chipId, params);
    }

    /**
     * Drops the entry without waiting for a removal event from the card manager.
     */
    public void forceRemoveCard(CardService cardService) {
        LOG.log(Level.INFO, "Card removed: {0}", cardService);
        stores.remove(cardService);
    }
}
