package com.ibm.servicestation.web.ui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.servicestation.utils.BeanBuilder;
import com.ibm.servicestation.web.BundleTemplates;
import com.ibm.servicestation.web.DispatcherServlet;
import com.ibm.servicestation.web.IWebContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

/**
 * Form XML built by BeanBuilder, bound to a post, validated and shown by the generic form page
 * (templates/appliance/edit.vtl).
 */
public class FormViewTest {

	private static final File TEMPLATES = new File("src/main/bundles/com.ibm.servicestation.web.ui"); //$NON-NLS-1$

	/** A bundle whose /templates entries are the web.ui bundle's and whose /data entries are this test's. */
	private static Bundle bundle() {
		return (Bundle) Proxy.newProxyInstance(FormViewTest.class.getClassLoader(), new Class<?>[] { Bundle.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getEntry": //$NON-NLS-1$
				String path = (String) a[0];
				if (path.startsWith("/templates/")) { //$NON-NLS-1$
					File f = new File(TEMPLATES, path);
					return f.exists() ? f.toURI().toURL() : null;
				}
				return FormViewTest.class.getResource(path.substring(1));
			case "loadClass": //$NON-NLS-1$
				return Class.forName((String) a[0]);
			case "getSymbolicName": //$NON-NLS-1$
				return "test"; //$NON-NLS-1$
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	/** A request posting the parameters; labels are their keys in brackets. */
	private static IWebContext post(String... params) {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2) {
			String[] old = map.get(params[i]);
			map.put(params[i], old == null ? new String[] { params[i + 1] } : new String[] { old[0], params[i + 1] });
		}
		return (IWebContext) Proxy.newProxyInstance(FormViewTest.class.getClassLoader(), new Class<?>[] { IWebContext.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "bind": //$NON-NLS-1$
				return "[" + a[a.length - 2] + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			case "getLocale": //$NON-NLS-1$
				return Locale.US;
			case "isMultipartContent": //$NON-NLS-1$
				return false;
			case "getParameterNames": //$NON-NLS-1$
				return map.keySet().toArray(new String[0]);
			case "getParameters": //$NON-NLS-1$
				return map.get(a[0]);
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	private static Form load(String path) throws Exception {
		BeanBuilder bb = new BeanBuilder(bundle(), path);
		bb.buildBean(null);
		return (Form) bb.getBean();
	}

	private static String render(Form form, String restartRequired) {
		Map<String, Object> objects = new HashMap<String, Object>();
		objects.put("form", form); //$NON-NLS-1$
		objects.put("controllerPath", "/netif"); //$NON-NLS-1$ //$NON-NLS-2$
		// labels in templates: the key in brackets
		objects.put("i18n", new DispatcherServlet.Labels(post())); //$NON-NLS-1$
		objects.put("esc", new DispatcherServlet.Escape()); //$NON-NLS-1$
		if (restartRequired != null) {
			objects.put("RestartRequired", restartRequired); //$NON-NLS-1$
		}
		return new BundleTemplates(bundle()).render("appliance/edit.vtl", objects).replaceAll("\\s*\\n\\s*", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	public void xmlBuildsTheFormTree() throws Exception {
		Form form = load("/data/TestForm.xml"); //$NON-NLS-1$
		assertEquals("test", form.getName()); //$NON-NLS-1$
		assertFalse(form.isAllowCancel());
		FieldSet main = form.getFieldset("main"); //$NON-NLS-1$
		assertEquals("Plain <text>", main.getDescription()); //$NON-NLS-1$
		// the group's field is copied in after the set's own fields
		List<Field> fields = main.getFields();
		assertEquals("host", fields.get(fields.size() - 1).getName()); //$NON-NLS-1$
		assertEquals(64, form.getField("host").getMaxLength()); //$NON-NLS-1$
		assertTrue(form.getField("mode").isRadioGroup()); //$NON-NLS-1$
		assertEquals("dhcp", ((RadioGroup) form.getField("mode")).getOptions().get(0).isSelected() ? "dhcp" : null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("a-low", form.getField("level").getOptions().get(0).getLabel()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("check", ((Button) form.getField("check")).getAction()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("xml", form.getString("origin")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void xmlThatDoesNotFitTheBeansNamesTheElement() throws Exception {
		try {
			load("/data/BadForm.xml"); //$NON-NLS-1$
			fail();
		} catch (SAXException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("/form[@name='bad']/fieldset/field[@name='x']")); //$NON-NLS-1$
		}
	}

	@Test
	public void boundPostIsValidatedFieldByField() throws Exception {
		Form form = load("/data/TestForm.xml"); //$NON-NLS-1$
		form.bind(post("host", "-bad", "mode", "dhcp", "password", "a1!", "confirm", "a2!", "note", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		List<Reason> reasons = form.validate();
		assertEquals("[confirm: [passwordValidationNoMatch], host: [hostnameValidateBadFirstCharacter]]", reasons.toString()); //$NON-NLS-1$
		// "note" is enabled only when mode=static; a required empty field fails only when enabled
		form.setRequired("note", true); //$NON-NLS-1$
		form.bind(post("host", "ok.example", "mode", "static", "password", "a1!", "confirm", "a1!")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals("[note: [requiredValidationFieldBlank]]", form.validate().toString()); //$NON-NLS-1$
		form.bind(post("mode", "dhcp")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(form.validate());

		// in a prefixed set the confirmation is compared with the set's own field, each time
		Form prefixed = load("/data/PrefixForm.xml"); //$NON-NLS-1$
		prefixed.bind(post("p_password", "a1!", "p_confirm", "a1!")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertNull(prefixed.validate());
		assertNull(prefixed.validate());
	}

	@Test
	public void formPageShowsValuesErrorsAndButtons() throws Exception {
		Form form = load("/data/TestForm.xml"); //$NON-NLS-1$
		form.setAction("update"); //$NON-NLS-1$
		form.setEntityId("eth0"); //$NON-NLS-1$
		form.bind(post("host", "<x>", "days", "MONDAY", "level", "2", "extra", "e1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		form.validate();
		form.setReadonly("days", true); //$NON-NLS-1$
		String html = render(form, null);
		assertTrue(html, html.contains("<form name=\"test\" method=\"POST\" action=\"/netif/update/eth0\">")); //$NON-NLS-1$
		assertTrue(html, html.contains("<input type=\"hidden\" name=\"extra\" value=\"e1\">")); //$NON-NLS-1$
		assertTrue(html, html.contains("<legend>[labelMain]</legend><p class=\"description\">Plain &lt;text&gt;</p>")); //$NON-NLS-1$
		assertTrue(html, html.contains("<label for=\"host\">[labelHost] *</label><input type=\"text\" id=\"host\" name=\"host\" value=\"&lt;x&gt;\" size=\"50\" maxlength=\"64\"><div class=\"reason\">[hostnameValidateBadFirstCharacter]</div>")); //$NON-NLS-1$
		assertTrue(html, html.contains("<label><input type=\"radio\" name=\"mode\" value=\"dhcp\" checked> [labelDhcp]</label>")); //$NON-NLS-1$
		// a read-only choice shows disabled and posts its value hidden
		assertTrue(html, html.contains("<input type=\"checkbox\" disabled value=\"MONDAY\" checked> Mon</label>")); //$NON-NLS-1$
		assertTrue(html, html.contains("</div><input type=\"hidden\" name=\"days\" value=\"MONDAY\"></div>")); //$NON-NLS-1$
		assertTrue(html, html.contains("<option value=\"1\">a-low</option><option value=\"2\" selected>b-high</option>")); //$NON-NLS-1$
		assertTrue(html, html.contains("<input type=\"text\" id=\"note\" name=\"note\" value=\"\" size=\"50\" maxlength=\"250\" disabled>")); //$NON-NLS-1$
		assertTrue(html, html.contains("<button type=\"submit\" name=\"check\" value=\"\" formaction=\"/netif/check/eth0\">Check</button>")); //$NON-NLS-1$
		assertTrue(html, html.contains("<div class=\"buttons\"><button type=\"submit\">[buttonSubmit]</button></div>")); //$NON-NLS-1$
	}

	@Test
	public void restartPromptAndSubFormsPostTheirChoice() throws Exception {
		FormSet set = new FormSet();
		set.setAction("update"); //$NON-NLS-1$
		Form sub = set.createForm();
		sub.setName("one"); //$NON-NLS-1$
		sub.setValue("restart", ""); //$NON-NLS-1$ //$NON-NLS-2$
		set.addForm(sub);
		String html = render(set, "Restart needed"); //$NON-NLS-1$
		assertTrue(html, html.contains("<form name=\"one\" method=\"POST\" action=\"/netif/update\"><input type=\"hidden\" name=\"formName\" value=\"one\">")); //$NON-NLS-1$
		assertFalse(html, html.contains("name=\"restart\" value=\"\"")); //$NON-NLS-1$
		assertTrue(html, html.contains("<p>Restart needed</p><button type=\"submit\" name=\"restart\" value=\"auto\">[buttonRestartNow]</button>")); //$NON-NLS-1$
	}
}
