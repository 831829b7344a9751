package com.ibm.servicestation.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Bundle;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds a tree of beans, by reflection, from an XML entry of a bundle.
 * <p>
 * The XML form:
 * <pre>
 * &lt;form class="com.example.forms.Form" name="network" allowCancel="false"&gt;
 *   &lt;group name="address"&gt;
 *     &lt;field name="host" required="true" maxLength="64"&gt;
 *       &lt;validator class="com.example.validation.CheckHostname"/&gt;
 *     &lt;/field&gt;
 *   &lt;/group&gt;
 *   &lt;fieldset name="main" prefix="eth0"&gt;
 *     &lt;group alias="a" ref="address"/&gt;
 *     &lt;field name="mode" class="com.example.forms.RadioGroup"&gt;
 *       &lt;option name="dhcp" label="${i18n.labelDhcp}"/&gt;
 *     &lt;/field&gt;
 *     &lt;description&gt;Any text&lt;/description&gt;
 *   &lt;/fieldset&gt;
 * &lt;/form&gt;
 * </pre>
 * <ul>
 * <li>The root element is the bean given to {@link #buildBean(Object)}; when none is given, its
 * {@code class} attribute names the class (fully qualified) to create. Its tag name is free.</li>
 * <li>Each other attribute {@code foo="..."} calls the bean's one-argument method {@code setFoo}
 * (names compared ignoring case). The text is converted to the setter's parameter type: String
 * and Object take it as is, the primitive types and their wrappers are parsed, an enum takes the
 * constant of that name. Among overloaded setters a String parameter is preferred. Attribute
 * values are used as written: {@code ${...}} is not replaced.</li>
 * <li>A child element {@code <foo ...>} becomes a child bean handed to the parent's one-argument
 * method {@code addFoo}. The child is created from its {@code class} attribute when there is one
 * (it must fit addFoo's parameter), else by the parent's no-argument method {@code createFoo}
 * (which may be private), else from addFoo's parameter type. A class is created with its public
 * no-argument constructor or, lacking one, its public static {@code instance()} method (a shared
 * instance, which should then have no attributes).</li>
 * <li>The child is configured the same way, attributes first, then its children in document
 * order, before it is added: so a bean can check its properties in addFoo, and an element that
 * refers to another (a form's fieldset naming a group) must come after it.</li>
 * <li>A child element without addFoo but with a setter {@code setFoo} and only text inside sets
 * that property from its trimmed text.</li>
 * </ul>
 * Any mismatch (unknown attribute or element, bad value, failing method) stops the build with a
 * SAXException naming the element's path.
 */
public class BeanBuilder {

	private static final String CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$
	private static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$

	private final Bundle bundle;
	private final String path;
	/**
	 * Null until a build succeeds. It is assigned only after the whole tree is configured, so a
	 * failed build keeps the previous root.
	 */
	private Object bean;

	/**
	 * @param bundle the bundle holding the XML
	 * @param path the path of the XML entry in the bundle, e.g. "/data/NetworkForm.xml"
	 */
	public BeanBuilder(Bundle bundle, String path) {
		this.bundle = bundle;
		this.path = path;
	}

	/**
	 * Reads the XML and builds the beans.
	 *
	 * @param root the bean the root element describes, or null to create it from the root's
	 *        {@code class} attribute
	 * @throws IOException if the entry is missing or cannot be read
	 * @throws SAXException if the XML is malformed or does not fit the beans
	 */
	public void buildBean(Object root) throws IOException, SAXException {
		Element element = parse().getDocumentElement();
		// Path of the root for messages, e.g. "/form[@name='network']".
		String where = step("", element); //$NON-NLS-1$
		Object target = root;
		if (target == null) {
			String className = element.getAttribute(CLASS_ATTRIBUTE);
			// getAttribute gives "" for a missing attribute, so a missing class attribute and an
			// empty one fail alike.
			if (className.isEmpty()) {
				throw new SAXException("The root element needs a class attribute: " + where); //$NON-NLS-1$
			}
			target = create(loadClass(className, Object.class, where), where);
		}
		configure(target, element, where);
		bean = target;
	}

	/**
	 * @return the root bean of the last build, null before
	 */
	public Object getBean() {
		return bean;
	}

	private Document parse() throws IOException, SAXException {
		if (bundle == null) {
			throw new FileNotFoundException("No bundle to read " + path + " from"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		URL url = bundle.getEntry(path);
		if (url == null) {
			throw new FileNotFoundException("No entry " + path + " in bundle " + bundle.getSymbolicName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		DocumentBuilder builder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespaces are off, so a prefix stays part of the tag or attribute name, and xmlns
			// declarations arrive as ordinary attributes.
			factory.setNamespaceAware(false);
			factory.setIgnoringComments(true);
			factory.setExpandEntityReferences(false);
			// The parser reads nothing beyond the entry. Entity references are not expanded, and a
			// document that needs an external DTD or schema fails to parse instead of fetching it.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); //$NON-NLS-1$
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException | IllegalArgumentException e) {
			throw new SAXException("Cannot make an XML parser: " + e, e); //$NON-NLS-1$
		}
		try (InputStream in = url.openStream()) {
			// The system id lets parse errors name the entry's URL, and relative references
			// resolve against it.
			return builder.parse(in, url.toExternalForm());
		}
	}

	/** Sets the attributes of the element on the bean, then builds its children. */
	private void configure(Object target, Element element, String where) throws SAXException {
		NamedNodeMap attributes = element.getAttributes();
		// The DOM promises no attribute order, so setters must not rely on being called in the
		// order written.
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			String name = attr.getName();
			// class was already used to create the bean. With namespaces off, xmlns and xml:
			// attributes come through here and would otherwise fail for lack of a setter.
			if (CLASS_ATTRIBUTE.equals(name) || name.startsWith("xmlns") || name.startsWith("xml:")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			if (!setProperty(target, name, attr.getValue(), where)) {
				throw new SAXException("No setter for attribute " + name + " in " + target.getClass().getName() + ": " + where); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element child = (Element) node;
				buildChild(target, child, step(where, child));
			}
		}
	}

	private void buildChild(Object parent, Element element, String where) throws SAXException {
		String name = element.getTagName();
		List<Method> adders = findMethods(parent.getClass(), "add" + name, 1); //$NON-NLS-1$
		if (adders.isEmpty()) {
			// Text fallback, e.g. <description>Any text</description> calls setDescription("Any
			// text"). Any attribute or child element rules it out. A bad value throws from
			// setProperty and never reaches the message below.
			if (!hasElementChildren(element) && element.getAttributes().getLength() == 0
					&& setProperty(parent, name, element.getTextContent().trim(), where)) {
				return;
			}
			throw new SAXException("No add or set method for element " + name + " in " + parent.getClass().getName() + ": " + where); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		String className = element.getAttribute(CLASS_ATTRIBUTE);
		Object child;
		Method adder;
		if (!className.isEmpty()) {
			Class<?> clazz = loadClass(className, Object.class, where);
			adder = null;
			// The first adder in findMethods order whose parameter accepts the class wins.
			for (Method m : adders) {
				if (m.getParameterTypes()[0].isAssignableFrom(clazz)) {
					adder = m;
					break;
				}
			}
			if (adder == null) {
				throw new SAXException(className + " does not fit add" + name + " of " + parent.getClass().getName() + ": " + where); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			child = create(clazz, where);
		} else {
			// Without a class attribute the first adder found is used: public before non-public,
			// subclass before superclass.
			adder = adders.get(0);
			List<Method> creators = findMethods(parent.getClass(), "create" + name, 0); //$NON-NLS-1$
			if (!creators.isEmpty()) {
				child = invoke(creators.get(0), parent, where);
				if (child == null) {
					throw new SAXException("create" + name + " returned null: " + where); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				child = create(adder.getParameterTypes()[0], where);
			}
		}
		// Configured before it is added, so a failing child is never added, while the siblings
		// before it already are.
		configure(child, element, where);
		invoke(adder, parent, where, child);
	}

	/**
	 * Calls the setter for a property with the text converted to its parameter type.
	 *
	 * @return false if the bean has no setter for the property
	 */
	private boolean setProperty(Object target, String name, String value, String where) throws SAXException {
		List<Method> setters = findMethods(target.getClass(), "set" + name, 1); //$NON-NLS-1$
		if (setters.isEmpty()) {
			return false;
		}
		// a String parameter first, so that the bean does its own conversion when it offers one
		setters.sort((a, b) -> Integer.compare(rank(a.getParameterTypes()[0]), rank(b.getParameterTypes()[0])));
		for (Method setter : setters) {
			// Null means the text does not fit this type, so the next setter is tried. An
			// exception from a setter ends the build without trying the others.
			Object converted = convert(value, setter.getParameterTypes()[0]);
			if (converted != null) {
				invoke(setter, target, where, converted);
				return true;
			}
		}
		throw new SAXException("Bad value \"" + value + "\" for " + name + " of " + target.getClass().getName() + ": " + where); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * A typed parameter ranks above Object and CharSequence, which take any text, so setSize(int)
	 * is tried before setSize(Object).
	 */
	private static int rank(Class<?> type) {
		if (type == String.class) {
			return 0;
		}
		if (type == Object.class || type == CharSequence.class) {
			return 2;
		}
		return 1;
	}

	/** The text as the type, or null if it cannot be converted. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String value, Class<?> type) {
		try {
			// These types get the text untrimmed. The types below get it trimmed.
			if (type == String.class || type == Object.class || type == CharSequence.class) {
				return value;
			}
			String s = value.trim();
			if (type == boolean.class || type == Boolean.class) {
				// Only true or false, in any case. "yes" or "1" does not fit, whereas
				// Boolean.valueOf alone would read them as false.
				if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) { //$NON-NLS-1$ //$NON-NLS-2$
					return Boolean.valueOf(s);
				}
				return null;
			}
			if (type == int.class || type == Integer.class) {
				// Decimal only. "0x10", "" and out-of-range text such as "300" for a byte throw
				// NumberFormatException and so do not fit.
				return Integer.valueOf(s);
			}
			if (type == long.class || type == Long.class) {
				return Long.valueOf(s);
			}
			if (type == short.class || type == Short.class) {
				return Short.valueOf(s);
			}
			if (type == byte.class || type == Byte.class) {
				return Byte.valueOf(s);
			}
			if (type == double.class || type == Double.class) {
				return Double.valueOf(s);
			}
			if (type == float.class || type == Float.class) {
				return Float.valueOf(s);
			}
			if (type == char.class || type == Character.class) {
				// Uses the untrimmed text, which must be exactly one character, so " a" does not
				// fit.
				return value.length() == 1 ? Character.valueOf(value.charAt(0)) : null;
			}
			if (type.isEnum()) {
				for (Object constant : type.getEnumConstants()) {
					// The first constant in declaration order whose name matches, ignoring case,
					// wins.
					if (((Enum) constant).name().equalsIgnoreCase(s)) {
						return constant;
					}
				}
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	/**
	 * The methods of the class and its superclasses with the name (ignoring case) and number of
	 * parameters, public ones first; an overridden method is listed once.
	 */
	private static List<Method> findMethods(Class<?> clazz, String name, int parameterCount) {
		List<Method> found = new ArrayList<Method>();
		List<Method> hidden = new ArrayList<Method>();
		// Walks from the class upward and stops before Object, so Object's own methods are never
		// found.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Bridge methods are left out because a generic override would otherwise appear a
				// second time with erased parameter types.
				if (m.getParameterCount() != parameterCount || !m.getName().equalsIgnoreCase(name)
						|| Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
						|| isOverridden(m, found) || isOverridden(m, hidden)) {
					continue;
				}
				if (Modifier.isPublic(m.getModifiers())) {
					found.add(m);
				} else {
					hidden.add(m);
				}
			}
		}
		// Public methods first, then non-public. Within each group, the lowest class comes first.
		found.addAll(hidden);
		return found;
	}

	private static boolean isOverridden(Method m, List<Method> methods) {
		for (Method other : methods) {
			// Names are compared exactly here, though the search ignores case, so setfoo in a
			// subclass does not hide setFoo in its superclass.
			if (other.getName().equals(m.getName()) && Arrays.equals(other.getParameterTypes(), m.getParameterTypes())) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasElementChildren(Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return true;
			}
		}
		return false;
	}

	private Class<?> loadClass(String className, Class<?> expected, String where) throws SAXException {
		Class<?> clazz;
		try {
			// The bundle is not null here, because parse ran first. IllegalStateException from an
			// uninstalled bundle falls back to this class's loader, as a missing class does.
			clazz = bundle.loadClass(className);
		} catch (ClassNotFoundException | IllegalStateException e) {
			try {
				clazz = Class.forName(className, true, BeanBuilder.class.getClassLoader());
			} catch (ClassNotFoundException e2) {
				throw new SAXException("Class not found: " + className + ": " + where, e2); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (!expected.isAssignableFrom(clazz)) {
			throw new SAXException(className + " is not a " + expected.getName() + ": " + where); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return clazz;
	}

	/** A new instance of the class, or its shared instance() when it has no public constructor. */
	private static Object create(Class<?> clazz, String where) throws SAXException {
		// Checked first so the message asks for a class attribute, e.g. when an adder takes an
		// interface.
		if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
			throw new SAXException("Cannot create " + clazz.getName() + ", give a class attribute: " + where); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			// Only a public constructor counts. A class whose constructor is not public moves on
			// to instance().
			return clazz.getConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			// no public constructor: try a singleton
		} catch (InvocationTargetException e) {
			throw failure("Constructor of " + clazz.getName() + " failed", e.getCause(), where); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			throw failure("Cannot create " + clazz.getName(), e, where); //$NON-NLS-1$
		}
		try {
			Method instance = clazz.getMethod("instance"); //$NON-NLS-1$
			// instance() must be public and static and return the class or a subtype. Otherwise
			// the error below is thrown.
			if (Modifier.isStatic(instance.getModifiers()) && clazz.isAssignableFrom(instance.getReturnType())) {
				return instance.invoke(null);
			}
		} catch (NoSuchMethodException e) {
			// fall through
		} catch (InvocationTargetException e) {
			throw failure(clazz.getName() + ".instance() failed", e.getCause(), where); //$NON-NLS-1$
		} catch (ReflectiveOperationException e) {
			throw failure("Cannot call " + clazz.getName() + ".instance()", e, where); //$NON-NLS-1$ //$NON-NLS-2$
		}
		throw new SAXException(clazz.getName() + " has neither a public constructor without arguments nor a static instance(): " + where); //$NON-NLS-1$
	}

	private static Object invoke(Method method, Object target, String where, Object... args) throws SAXException {
		try {
			// A public method of a non-public class also needs setAccessible, or invoke throws
			// IllegalAccessException.
			if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
				method.setAccessible(true);
			}
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw failure(method.getName() + " failed", e.getCause(), where); //$NON-NLS-1$
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw failure("Cannot call " + method.getName(), e, where); //$NON-NLS-1$
		}
	}

	private static SAXException failure(String message, Throwable cause, String where) {
		// Errors such as OutOfMemoryError propagate unwrapped. Other causes are returned, not
		// thrown, so callers write throw failure(...).
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return new SAXException(message + ": " + cause + ": " + where, (Exception) cause); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The path of an element for messages, e.g. "/form/fieldset[@name='main']/field". */
	private static String step(String parentPath, Element element) {
		String name = element.getAttribute(NAME_ATTRIBUTE);
		// E.g. "/form[@name='network']/fieldset[@name='main']/field[@name='mode']". Unnamed
		// siblings with the same tag get the same path.
		return parentPath + "/" + element.getTagName() + (name.isEmpty() ? "" : "[@name='" + name + "']"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Override
	public String toString() {
		return "BeanBuilder [bundle=" + (bundle == null ? null : bundle.getSymbolicName()) + ", path=" + path + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

}
