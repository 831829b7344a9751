package com.ibm.servicestation.ssl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

/**
 * Service that manages the HTTPS server certificate: its details, a new self-signed certificate,
 * certificate signing requests and the import of signed certificates.
 */
public interface ISslServerCertificate {

	/**
	 * @return details of the certificate in use, or null if there is none
	 */
	ICertificateInfo getCertificateInfo();

	/**
	 * @return true if a new certificate was stored that is used only after a restart
	 */
	boolean isNewCertificatePending();

	/**
	 * Generates a new self-signed certificate; it is used after a restart.
	 *
	 * @throws IOException if the key store cannot be written
	 * @throws GeneralSecurityException if the key or certificate cannot be created
	 */
	void generateCertificate() throws IOException, GeneralSecurityException;

	/**
	 * Creates a new key pair and a certificate signing request for it.
	 *
	 * @param commonName common name (CN)
	 * @param organizationalUnit organizational unit (OU)
	 * @param organization organization (O)
	 * @param city locality (L)
	 * @param state state or province (ST)
	 * @param country two letter country code (C)
	 * @param duration requested validity in days, as decimal text
	 * @return the request, or null if none could be created
	 * @throws IOException if the key store cannot be written
	 * @throws GeneralSecurityException if the key or request cannot be created
	 */
	byte[] generateCSR(String commonName, String organizationalUnit, String organization, String city,
			String state, String country, String duration) throws IOException, GeneralSecurityException;

	/**
	 * Imports a key store holding the signed server certificate and its key.
	 *
	 * @param in the key store
	 * @param password its password
	 * @throws IOException if the key store cannot be read or stored
	 * @throws KeyStoreException if the key store or its contents are not acceptable
	 */
	void importCertificate(InputStream in, String password) throws IOException, KeyStoreException;

	/**
	 * Imports a certificate authority certificate as a trusted entry.
	 *
	 * @param alias alias of the entry
	 * @param certificateFile the certificate (DER or PEM)
	 * @throws IOException if the file cannot be read or the key store stored
	 * @throws KeyStoreException if the certificate is not acceptable
	 */
	void importCACertificate(String alias, File certificateFile) throws IOException, KeyStoreException;
}
