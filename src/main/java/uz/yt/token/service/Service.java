/*
 * Declares the operations a token offers: reading status and name, managing on-token files
 * selected by FileType, validating and changing PINs, setting curve parameters, generating a key
 * pair, signing, building a PKCS#10 request and wiping the token. Nested enums wrap each one-byte
 * code that callers pass through these methods. Several write and key methods declare
 * PinIsNotValidatedException alongside ServiceException.
 */
package uz.yt.token.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import uz.yt.token.dto.StatusInfo;
import uz.yt.token.exception.IllegalPinException;
import uz.yt.token.exception.InvalidPinException;
import uz.yt.token.exception.PinIsNotValidatedException;
import uz.yt.token.exception.ServiceException;

public interface Service {

	/**
	 * Raw file codes that FileType reuses, so a code used directly and the same code used through
	 * the enum stay equal.
	 */
	static final byte FT_USER_INFO = (byte) 0x20;
	static final byte FT_USER_DATA = (byte) 0x31;
	static final byte FT_USER_CSR = (byte) 0x22;
	static final byte FT_USER_PUBLIC_KEY = (byte) 0x03;
	static final byte FT_USER_CERTIFICATE = (byte) 0x24;
	static final byte FT_CA_CERTIFICATE = (byte) 0x25;
	static final byte FT_ROOT_CERTIFICATE = (byte) 0x28;
	static final byte FT_TRUSTED_CERTIFICATE_1 = (byte) 0x29;
	static final byte FT_TRUSTED_CERTIFICATE_2 = (byte) 0x2A;
	static final byte FT_TRUSTED_CERTIFICATE_3 = (byte) 0x2B;

	/**
	 * Selects the file for createFile, deleteFile, getFileSize, readAllFile and writeAllFile, and
	 * val() yields its byte code.
	 */
	static enum FileType {

		USER_INFO(FT_USER_INFO),
		USER_DATA(FT_USER_DATA),
		USER_CSR(FT_USER_CSR),
		USER_PUBLIC_KEY(FT_USER_PUBLIC_KEY),
		USER_CERTIFICATE(FT_USER_CERTIFICATE),
		CA_CERTIFICATE(FT_CA_CERTIFICATE),
		ROOT_CERTIFICATE(FT_ROOT_CERTIFICATE),
		TRUSTED_CERTIFICATE_1(FT_TRUSTED_CERTIFICATE_1),
		TRUSTED_CERTIFICATE_2(FT_TRUSTED_CERTIFICATE_2),
		TRUSTED_CERTIFICATE_3(FT_TRUSTED_CERTIFICATE_3);

		/**
		 * Assigned only in the constructor, so each constant keeps its code.
		 */
		private byte val;

		private FileType(byte val) {
			this.val = val;
		}

		public byte val() {
			return val;
		}
	}

	/**
	 * PIN kinds for validatePin, invalidatePin, changePin and resetPin, numbered 0 to 2.
	 */
	static enum PinType {

		INIT_PIN((byte) 0),
		USER_PIN((byte) 1),
		RESET_PIN((byte) 2);

		private byte val;

		private PinType(byte val) {
			this.val = val;
		}

		public byte val() {
			return val;
		}
	}

	/**
	 * Byte codes backing CleanMode, the argument to cleanAll.
	 */
	static final byte CLEAN_MODE_ALL = (byte) 0;
	static final byte CLEAN_MODE_LEAVE_PINS = (byte) 1;

	static enum CleanMode {

		ALL(CLEAN_MODE_ALL),
		LEAVE_PINS(CLEAN_MODE_LEAVE_PINS);

		private byte val;

		private CleanMode(byte val) {
			this.val = val;
		}

		public byte val() {
			return val;
		}
	}

	/**
	 * Names the curve parameter that setCurveParameter writes, each with its own one-byte code
	 * from 1 to 6.
	 */
	static enum CurveParameter {

		A((byte) 0x01),
		B((byte) 0x02),
		P((byte) 0x03),
		N((byte) 0x04),
		H((byte) 0x05),
		G((byte) 0x06);

		private byte val;

		private CurveParameter(byte val) {
			this.val = val;
		}

		public byte val() {
			return val;
		}
	}

	StatusInfo getStatusInfo() throws ServiceException;

	String getName() throws ServiceException;

	void setName( String name ) throws ServiceException, PinIsNotValidatedException;

	/**
	 * Because size is a short, this signature cannot request a file larger than 32767 bytes.
	 */
	void createFile( FileType type, short size ) throws ServiceException;

	void deleteFile( FileType type ) throws ServiceException, FileNotFoundException;

	int getFileSize( FileType type ) throws ServiceException, FileNotFoundException;

	byte[] readAllFile( FileType type ) throws ServiceException, FileNotFoundException;

	void writeAllFile( FileType type, byte[] data ) throws ServiceException, FileNotFoundException;

	byte[] getRandom() throws ServiceException;

	// === OPERATIONS ===

	void validatePin( PinType type, String pin ) throws IllegalPinException, InvalidPinException, ServiceException;

	void invalidatePin( PinType type ) throws ServiceException;

	void setCurveParameter( CurveParameter param, byte[] value ) throws PinIsNotValidatedException, ServiceException;

	PublicKey generateKeyPair( ASN1ObjectIdentifier stdDomParamOid ) throws ServiceException, PinIsNotValidatedException, InvalidAlgorithmParameterException;

	PublicKey getPublicKey() throws FileNotFoundException, ServiceException, InvalidAlgorithmParameterException;

	/**
	 * TokenContentSignerBuilder passes the already computed content digest here, not the raw
	 * content.
	 */
	byte[] sign( byte[] input ) throws ServiceException;

	/**
	 * Takes the same stdDomParamOid as generateKeyPair, plus the JCE provider and a map from
	 * attribute OID to value for the request.
	 */
	PKCS10CertificationRequest createPkcs10( ASN1ObjectIdentifier stdDomParamOid, X500Name subject, Provider provider, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes ) throws ServiceException, PinIsNotValidatedException, InvalidAlgorithmParameterException, IOException, NoSuchAlgorithmException;

	void cleanAll( CleanMode mode ) throws ServiceException, PinIsNotValidatedException;

	void changePin( PinType type, String pin ) throws ServiceException, PinIsNotValidatedException, IllegalPinException;

	void resetPin( PinType type ) throws ServiceException, PinIsNotValidatedException;

}
