package com.ibm.servicestation.ssl;

import java.util.Date;

/**
 * Facts about the HTTPS server certificate.
 */
public interface ICertificateInfo {

	/**
	 * Where the certificate came from.
	 */
	enum CertificateType {
		/** The certificate shipped with the appliance. */
		DEFAULT,
		/** A certificate the appliance generated and signed itself. */
		SELF_SIGNED,
		/** The certificate of the embedded web server runtime. */
		LWI,
		/** A certificate signed by a certificate authority and imported by the user. */
		CUSTOM
	}

	/**
	 * @return the kind of certificate
	 */
	CertificateType getType();

	/**
	 * @return distinguished name of the subject
	 */
	String getSubjectDN();

	/**
	 * @return distinguished name of the issuer
	 */
	String getIssuerDN();

	/**
	 * @return the serial number, as text
	 */
	String getSerialNumber();

	/**
	 * @return name of the signature algorithm, for example SHA256withRSA
	 */
	String getSignatureAlgorithmName();

	/**
	 * @return start of the validity period, or null
	 */
	Date getNotBefore();

	/**
	 * @return end of the validity period, or null
	 */
	Date getNotAfter();
}
