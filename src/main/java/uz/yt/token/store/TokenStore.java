/*
 * Manages applets on a GlobalPlatform smart card through a GlobalPlatformService. It lists
 * packages with their applets, deletes packages, loads CAP files and installs their applets, and
 * selects an applet. The package list is cached after the first listing and cleared after each
 * delete or load, so the next listing rereads the card registry. Selecting an applet sends a
 * SELECT by AID, then sets keys and opens a secure channel from the connection params, and returns
 * a TokenService over the same GlobalPlatformService.
 */
package uz.yt.token.store;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sourceforge.gpj.cardservices.AID;
import net.sourceforge.gpj.cardservices.AIDRegistry;
import net.sourceforge.gpj.cardservices.AIDRegistryEntry;
import net.sourceforge.gpj.cardservices.CapFile;
import net.sourceforge.gpj.cardservices.GlobalPlatformService;
import net.sourceforge.gpj.cardservices.exceptions.GPDeleteException;
import net.sourceforge.gpj.cardservices.exceptions.GPInstallForLoadException;
import net.sourceforge.gpj.cardservices.exceptions.GPLoadException;
import net.sourceforge.gpj.cardservices.exceptions.GPMakeSelectableException;

import uz.yt.token.dto.Applet;
import uz.yt.token.dto.ChipId;
import uz.yt.token.dto.Package;
import uz.yt.token.dto.TokenConnectionParams;
import uz.yt.token.service.Service;
import uz.yt.token.service.TokenService;

public class TokenStore {

	private final CardService cardService;
	private final GlobalPlatformService service;
	private final ChipId chipId;
	/**
	 * Cache of the last registry read; null means it must be rebuilt.
	 */
	private List<Package> packagesList;
	/**
	 * The same key set number is used when setting keys and when opening the secure channel, so
	 * both calls refer to one slot.
	 */
	private static final int keySet = 0;
	private final TokenConnectionParams params;

	public TokenStore(CardService cardService, GlobalPlatformService service, ChipId chipId, TokenConnectionParams params) {
		this.cardService = cardService;
		this.service = service;
		this.chipId = chipId;
		this.params = params;
	}
	
	public ChipId getChipId() {
		return chipId;
	}

	public CardService getCardService() {
		return cardService;
	}

	/**
	 * Returns the cache if present. Otherwise it reads the card status and gives each package an
	 * Applet for every applet entry whose AID matches one of the package's executable AIDs.
	 * Callers get the cache list itself.
	 */
	public List<Package> listPackages() throws CardServiceException {
		if (packagesList != null)
			return packagesList;
		packagesList = new LinkedList<>();
		AIDRegistry registry = service.getStatus();
		List<AIDRegistryEntry> apps = registry.allApplets();
		for (AIDRegistryEntry p : registry.allPackages()) {
			Package pack = new Package(p.getAID());
			for (AID a : p.getExecutableAIDs()) {
				for (AIDRegistryEntry e : apps) {
					// Executable AIDs with no installed applet entry are skipped.
					if (e.getAID().equals(a)) {
						pack.add(new Applet(e.getAID()));
					}
				}
			}
			packagesList.add(pack);
		}
		return packagesList;
	}

	/**
	 * Delete a Package and related applets.
	 * 
	 * @param pack Package object
	 * @throws GPDeleteException
	 * @throws CardServiceException
	 */
	public void deletePackage(Package pack) throws GPDeleteException, CardServiceException {
		deletePackage(pack.getAid());
	}

	/**
	 * Delete a Package and related applets.
	 * 
	 * @param packageAid package AID
	 * @throws GPDeleteException
	 * @throws CardServiceException
	 */
	public void deletePackage(AID packageAid) throws GPDeleteException, CardServiceException {
		service.deleteAID(packageAid, true);
		// Drops the cache so the next listing reflects the removal.
		packagesList = null;
	}

	/**
	 * Load a cap file and install its applets.
	 * 
	 * @param cap input stream of the cap file
	 * @throws IOException
	 * @throws GPInstallForLoadException
	 * @throws GPLoadException
	 * @throws CardServiceException
	 * @throws GPMakeSelectableException
	 */
	public void loadAndInstallCap(InputStream cap)
			throws IOException, GPInstallForLoadException, GPLoadException, CardServiceException,
			GPMakeSelectableException {
		CapFile capFile = new CapFile(cap);
		// The load size is taken from the connection params.
		service.loadCapFile(capFile, false, false, params.calcLoadSize(), false, true);
		// Each applet AID in the CAP is installed under the CAP's package AID.
		for (AID apid : capFile.getAppletAIDs()) {
			service.installAndMakeSelecatable(capFile.getPackageAID(), apid, null, (byte) 0, null, null);
		}
		// Drops the cache so the next listing shows the new package.
		packagesList = null;
	}

	public Service selectApplet(AID aid) throws CardServiceException {
		// The secure channel is opened only after the card accepts the select.
		if (!isSuccess(selectApplet(service, aid.getBytes()))) {
			throw new CardServiceException("ERROR ON SELECT APPLET");
		}
		openSecureChannel(service, params);
		return new TokenService(service);
	}

	public static void openSecureChannel(GlobalPlatformService service, TokenConnectionParams params)
			throws IllegalArgumentException, CardServiceException {
		service.setKeys(keySet, params.getEnc(), params.getMac(), params.getDec(), params.getDiversification());
		service.openSecureChannel(keySet, 0x00, 0, params.getApduMode(), false);
	}

	private static ResponseAPDU selectApplet(GlobalPlatformService service, byte[] appletId)
			throws IllegalStateException, CardServiceException {
		// SELECT by AID
		CommandAPDU apdu = new CommandAPDU(0x00, (byte) 0xA4, 0x04, 0x00, appletId);
		return service.transmit(apdu);
	}
	
	public static boolean isSuccess(ResponseAPDU response) {
		// 0x9000 is the ISO 7816 normal completion status word, so any other status, including
		// warnings, counts as failure.
		return response.getSW() == 0x9000;
	}
}
