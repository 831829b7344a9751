package com.ibm.servicestation.ssl;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The facts of an X.509 server certificate, with the kind recorded when it was installed.
 */
public class CertificateInfo implements ICertificateInfo {

	private final CertificateType type;
	private final X509Certificate certificate;

	/**
	 * @param type where the certificate came from
	 * @param certificate the certificate
	 */
	public CertificateInfo(CertificateType type, X509Certificate certificate) {
		this.type = type;
		// certificate must not be null: every getter except getType reads it.
		this.certificate = certificate;
	}

	@Override
	public CertificateType getType() {
		return type;
	}

	@Override
	public String getSubjectDN() {
		// getName() gives the RFC 2253 form of the name.
		return certificate.getSubjectX500Principal().getName();
	}

	@Override
	public String getIssuerDN() {
		return certificate.getIssuerX500Principal().getName();
	}

	@Override
	public String getSerialNumber() {
		// Hexadecimal without leading zeros or separators, for example 255 gives "ff".
		return certificate.getSerialNumber().toString(16);
	}

	@Override
	public String getSignatureAlgorithmName() {
		return certificate.getSigAlgName();
	}

	@Override
	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	@Override
	public String toString() {
		return "CertificateInfo [type=" + type + ", subject=" + getSubjectDN() + ", notAfter=" + getNotAfter() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
