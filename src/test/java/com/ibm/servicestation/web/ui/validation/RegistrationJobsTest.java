/*
 * Covers registration end to end through an AdminSession against the running program: the JSON v2
 * calls, the older form page, and then the country checks for phone, state and postal code called
 * directly. The tests share the program's stored configuration, so the @After method deletes the
 * contact and location configurations; otherwise a later test would start out registered.
 */
package com.ibm.servicestation.web.ui.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.AdminSession.ok;

import com.ibm.servicestation.web.IWebContext;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.apache.wink.json4j.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import stubs.AdminSession;

/**
 * The registration jobs, and the country-dependent checks of telephone number, state and postal
 * code they rest on.
 */
public class RegistrationJobsTest {

	/** A context whose messages are their keys. */
	private static final IWebContext KEYS = (IWebContext) Proxy.newProxyInstance(IWebContext.class.getClassLoader(),
			new Class<?>[] { IWebContext.class }, (p, m, a) -> "bind".equals(m.getName()) ? a[0] : null);

	/** The appliance counts as registered once a company is stored: leave it unregistered again. */
	@After
	public void unregister() throws Exception {
		// The reference comes from the running program's bundle context and is released by
		// ungetService once both PIDs are cleared.
		ServiceReference<ConfigurationAdmin> ref = AdminSession.context().getServiceReference(ConfigurationAdmin.class);
		ConfigurationAdmin cm = AdminSession.context().getService(ref);
		for (String pid : new String[] { "com.ibm.esa.DefaultContact", "com.ibm.esa.DefaultLocation" }) {
			// listConfigurations answers null when nothing matches the filter, which is why the
			// loop below tests for null before reading the length.
			Configuration[] configs = cm.listConfigurations("(service.pid=" + pid + ")");
			for (int i = 0; configs != null && i < configs.length; i++) {
				configs[i].delete();
			}
		}
		AdminSession.context().ungetService(ref);
	}

	/**
	 * The values alternate name, value, the form AdminSession.v2 takes. Only phone, state and zip
	 * vary, and the country is always US.
	 */
	private static String[] registration(String phone, String state, String zip) {
		return new String[] { "contactCompany", "Example Ltd", "contactName", "Ann Smith", "contactPhone", phone, "contactEmail",
				"ann@example.com", "contactIBMid", "", "locationAddress", "1 Main St", "locationName", "", "locationCity", "Springfield",
				"locationCountry", "US", "locationState", state, "locationZip", zip, "locationPhone", "" };
	}

	@Test
	public void registrationIsSavedOnceItsCountryChecksPass() throws Exception {
		AdminSession s = new AdminSession();
		// With country US, "555-0100" has seven digits, "ZZ" is no US state and "1234" is no US
		// zip. Exactly three errors come back, so every other field of the fixture passes.
		JSONObject refused = s.v2("/v2/registration/ajaxUpdateRegistration", registration("555-0100", "ZZ", "1234"));
		assertFalse(refused.getBoolean("success"));
		JSONObject errors = refused.getJSONObject("payload").getJSONObject("errors");
		assertEquals(3, errors.size());
		assertTrue(errors.has("contactPhone") && errors.has("locationState") && errors.has("locationZip"));

		// The stored values are read back exactly as sent, with no reformatting of phone or zip.
		ok(s.v2("/v2/registration/ajaxUpdateRegistration", registration("+1 (217) 555-0100", "IL", "62701-1234")));
		JSONObject stored = ok(s.v2("/v2/registration/getRegistration"));
		assertEquals("Example Ltd", stored.getString("contactCompany"));
		assertEquals("62701-1234", stored.getString("locationZip"));
		assertEquals("+1 (217) 555-0100", stored.getString("contactPhone"));
		// The @After method has to undo this registered state.
		assertTrue(ok(s.v2("/v2/datasnapshot/getJobInfo")).getBoolean("isTsaRegistered"));
	}

	@Test
	public void olderRegistrationPageSavesTheContact() throws Exception {
		AdminSession s = new AdminSession();
		assertTrue(s.page("/registration").contains("name=\"contactCompany\""));
		// A bad email re-renders the page with a reason element. The next post leaves the email
		// out and adds a zip, and it is answered with a 302 redirect.
		assertTrue(s.post("/registration/update", "contactCompany", "Page Corp", "locationAddress", "2 High St", "locationCity", "Leeds",
				"locationCountry", "GB", "contactEmail", "not-an-address").body().contains("class=\"reason\""));
		assertEquals(302, s.post("/registration/update", "contactCompany", "Page Corp", "locationAddress", "2 High St", "locationCity",
				"Leeds", "locationCountry", "GB", "locationZip", "LS1 4AP").statusCode());
		assertEquals("Page Corp", ok(s.v2("/v2/registration/getRegistration")).getString("contactCompany"));
	}

	@Test
	public void northAmericanNumbersNeedTenDigitsOthersFourToFifteen() {
		CheckPhoneNumber check = new CheckPhoneNumber();
		check.setCountry("us");
		// KEYS answers bind with its first argument, so a failed check returns its bare message
		// key. For US, a leading 1 and an extension are accepted, while "555-0100" (seven digits)
		// and a leading 2 are refused.
		assertNull(check.validate("1-212-555-0100 ext. 12", Locale.US, KEYS));
		assertEquals("phoneValidationBadPhoneNumber", check.validate("555-0100", Locale.US, KEYS));
		assertEquals("phoneValidationBadPhoneNumber", check.validate("2-212-555-0100", Locale.US, KEYS));
		check.setCountry("DE");
		// "+49 30 1234" holds eight digits, within four to fifteen. The next number holds
		// seventeen, and letters fail.
		assertNull(check.validate("+49 30 1234", Locale.US, KEYS));
		assertEquals("phoneValidationBadPhoneNumber", check.validate("+49 30 1234 5678 9012 3", Locale.US, KEYS));
		assertEquals("phoneValidationBadPhoneNumber", check.validate("030-CALL-NOW", Locale.US, KEYS));
	}

	@Test
	public void statesAreCheckedAgainstTheCountrysAbbreviations() {
		CheckState check = new CheckState();
		check.setCountry("CA");
		// For Canada, both the abbreviation and the full name pass, but a US abbreviation does
		// not. For France, free text passes, except a leading blank or angle brackets.
		assertNull(check.validate("QC", Locale.US, KEYS));
		assertEquals("stateValidationBadState", check.validate("IL", Locale.US, KEYS));
		assertNull(check.validate("Quebec", Locale.US, KEYS));
		check.setCountry("FR");
		assertNull(check.validate("IL", Locale.US, KEYS));
		assertEquals("stateValidationBadSpaces", check.validate(" Ile-de-France", Locale.US, KEYS));
		assertEquals("stateValidationBadState", check.validate("Bad<State>", Locale.US, KEYS));
	}

	@Test
	public void postalCodesFollowTheCountrysFormat() {
		CheckPostalCode check = new CheckPostalCode();
		check.setCountry("CA");
		// The Canadian form "K1A 0B1" passes and five digits fail. For New Zealand, four digits
		// pass, but ten digits split into pairs fail.
		assertNull(check.validate("K1A 0B1", Locale.US, KEYS));
		assertEquals("postalCodeValidationBadPostalCode", check.validate("12345", Locale.US, KEYS));
		check.setCountry("NL");
		assertNull(check.validate("1012 AB", Locale.US, KEYS));
		check.setCountry("NZ");
		assertNull(check.validate("6011", Locale.US, KEYS));
		assertEquals("postalCodeValidationBadPostalCode", check.validate("60 11 22 33 44", Locale.US, KEYS));
	}
}
