/*
 * Adapts a token Service into a Bouncy Castle ContentSigner. Content written to the signer's
 * output stream is hashed in software by a MessageDigest from the given JCE provider, and
 * getSignature sends only the finished hash to Service.sign. Callers build a signer, write all
 * content, then call getSignature once, because finishing the hash resets the digest.
 */
package uz.yt.token.jce;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;
import uz.yt.token.service.Service;

public class TokenContentSignerBuilder {

	/**
	 * The only digest name accepted, which pairs with the fixed signature identifier returned by
	 * getAlgorithmIdentifier.
	 */
	private final static String DEFAULT_ALG = "OZDST-1106-2009-2-A";

	private final Service service;
	private final Provider provider;

	public TokenContentSignerBuilder(Service tokenService, Provider provider) {
		this.service = tokenService;
		this.provider = provider;
	}

	/**
	 * Inner class, so each signer uses the enclosing builder's service and provider.
	 */
	class TokenContentSigner implements ContentSigner {

		private final DigestOutputStream dos;

		public TokenContentSigner() throws NoSuchAlgorithmException {
			this(DEFAULT_ALG);
		}

		public TokenContentSigner(String digestAlg) throws NoSuchAlgorithmException {
			// The lookup runs before the name check, so an algorithm the provider lacks fails here
			// with the provider's own exception rather than the message below.
			final MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
			if (!DEFAULT_ALG.equalsIgnoreCase(digestAlg)) {
				throw new NoSuchAlgorithmException("no signature algorithm identifier for digest " + digestAlg);
			}
			dos = new DigestOutputStream(new Digest() {
				@Override
				public String getAlgorithmName() {
					return digest.getAlgorithm();
				}

				@Override
				public int getDigestSize() {
					// DigestOutputStream.getDigest allocates its output array from this size, so
					// it must equal the length of the provider's digest.
					return 32;
				}

				@Override
				public void update(byte in) {
					digest.update(in);
				}

				@Override
				public void update(byte[] in, int inOff, int len) {
					digest.update(in, inOff, len);
				}

				@Override
				public int doFinal(byte[] out, int outOff) {
					byte[] d = digest.digest();
					System.arraycopy(d, 0, out, outOff, d.length);
					return d.length;
				}

				@Override
				public void reset() {
					digest.reset();
				}
			});
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A);
		}

		@Override
		public OutputStream getOutputStream() {
			return dos;
		}

		@Override
		public byte[] getSignature() {
			try {
				return service.sign(dos.getDigest());
			} catch (Throwable t) {
				throw new RuntimeOperatorException("exception obtaining signature: " + t.getMessage(), t);
			}
		}
	}

	public ContentSigner build() throws NoSuchAlgorithmException {
		return new TokenContentSigner();
	}

	public ContentSigner build(String digestAlg) throws NoSuchAlgorithmException {
		return new TokenContentSigner(digestAlg);
	}
}
