/*
 * The README's example: what a caller of this library writes to find a token, load the token applet on it,
 * and get a certificate request signed on the token. Run it with: bash example/run ["CN=...,O=..."]
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import net.sourceforge.gpj.cardservices.AID;
import uz.yt.pkix.jcajce.provider.OzDSTProvider;
import uz.yt.token.TokenManager;
import uz.yt.token.dto.Applet;
import uz.yt.token.dto.Package;
import uz.yt.token.service.Service;
import uz.yt.token.service.TokenService;
import uz.yt.token.store.TokenStore;

public class TokenExample {

    public static void main(String[] args) throws Exception {
        X500Name subject = new X500Name(args.length > 0 ? args[0] : "CN=Token Example,O=YT,C=UZ");
        // The tests pass a provider of connection parameters here, a lambda taking the service and
        // the default parameters, where this example passes null.
        TokenManager manager = TokenManager.getInstance(null);
        System.out.println("Waiting for a token...");
        List<TokenStore> stores = manager.listTokenStores();
        // Re-reads the list after each 200 ms sleep, for at most 150 rounds, so it waits about 30
        // seconds for the readers' polling to track a token.
        for (int i = 0; stores.isEmpty() && i < 150; i++, stores = manager.listTokenStores()) {
            Thread.sleep(200);
        }
        if (stores.isEmpty()) {
            System.err.println("No token in the readers");
            System.exit(1);
        }
        // Only the first tracked token is used, even when several readers hold one.
        TokenStore store = stores.get(0);
        // Uses print, so the package list below follows the chip id on the same output line.
        System.out.print(store.getChipId());

        System.out.println("Packages before the load: " + describe(store.listPackages()));
        // The path is relative to the working directory, so the example is meant to be started
        // from the project root, as example/run does.
        try (InputStream cap = new FileInputStream("stubs/token.cap")) {
            store.loadAndInstallCap(cap);
        }
        List<Package> packages = store.listPackages();
        System.out.println("Packages after the load: " + describe(packages));

        // In the tests, the only package after loading token.cap is the one whose first applet is
        // the token applet, so this picks that applet.
        Service service = store.selectApplet(packages.get(0).get(0).getAid());
        // The tests show that setName and createPkcs10 throw PinIsNotValidatedException until the
        // user PIN is validated.
        service.validatePin(Service.PinType.USER_PIN, TokenService.DEFAULT_USER_PIN);
        service.setName("Example token");
        System.out.println("Name: " + service.getName());
        System.out.println("Status: " + service.getStatusInfo());

        // Generates a key pair on the token on this curve and has the token sign the request. The
        // last argument is the attributes map, which the tests fill with a challenge password.
        PKCS10CertificationRequest request = service.createPkcs10(
                CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A, subject, new OzDSTProvider(), null);
        System.out.println("Certificate request for " + request.getSubject() + ":");
        // Prints the DER encoding of the request in Base64.
        System.out.println(Base64.toBase64String(request.getEncoded()));
        // the readers' polling threads keep running
        System.exit(0);
    }

    /**
     * One package P with applets X and Y gives "P with applets X Y". Several packages are joined
     * with no separator between them, and an empty list gives "none".
     */
    private static String describe(List<Package> packages) {
        StringBuilder text = new StringBuilder(packages.isEmpty() ? "none" : "");
        for (Package pack : packages) {
            text.append(pack.getAid()).append(" with applets");
            // A Package is iterated directly as its applets.
            for (Applet applet : pack) {
                text.append(' ').append(applet.getAid());
            }
        }
        return text.toString();
    }
}
