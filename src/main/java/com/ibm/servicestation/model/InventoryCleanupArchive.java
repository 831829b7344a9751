package com.ibm.servicestation.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The record of one inventory cleanup: when it ran and which inventory objects it removed. The
 * record renders itself as CSV, XML, JSON or plain text reports. The CSV reports of all
 * archives share the same header line, and the XML report is one element without an XML
 * declaration, so reports of several archives can be concatenated.
 */
public class InventoryCleanupArchive {

	private static final String NEWLINE = "\n"; //$NON-NLS-1$

	private static final String[] CSV_HEADER = { "CleanupTime", "Archive", "Class", "Name", "Id", "LastModified" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private String pid;
	private String displayName;
	private long cleanupTime;
	private List<InventoryObject> removedObjects = new ArrayList<>();

	/**
	 * @return the unique id of the archive
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * @return the display name if one is set, else the cleanup time in ISO-8601 form
	 */
	public String getDisplayName() {
		return (displayName != null) ? displayName : formatTime(cleanupTime);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return when the cleanup ran, in milliseconds since the epoch
	 */
	public long getCleanupTime() {
		return cleanupTime;
	}

	public void setCleanupTime(long cleanupTime) {
		this.cleanupTime = cleanupTime;
	}

	/**
	 * @return the objects the cleanup removed; not modifiable
	 */
	public List<InventoryObject> getRemovedObjects() {
		return Collections.unmodifiableList(removedObjects);
	}

	/**
	 * @param removedObjects the objects the cleanup removed; null for none
	 */
	public void setRemovedObjects(List<InventoryObject> removedObjects) {
		this.removedObjects = (removedObjects == null) ? new ArrayList<>() : new ArrayList<>(removedObjects);
	}

	/**
	 * @return a CSV report: a header line, then one line per removed object
	 */
	public String getCSVReport() {
		StringBuilder sb = new StringBuilder();
		appendCsvLine(sb, CSV_HEADER);
		String time = formatTime(cleanupTime);
		for (InventoryObject object : removedObjects) {
			appendCsvLine(sb, new String[] { time, getDisplayName(), object.getClassName(), object.getDisplayName(),
					object.getPid(), formatTime(object.getLastModified()) });
		}
		return sb.toString();
	}

	/**
	 * @return an XML element describing the archive, with one child element per removed object
	 */
	public String getXMLReport() {
		StringBuilder sb = new StringBuilder();
		sb.append("<InventoryCleanupArchive"); //$NON-NLS-1$
		appendXmlAttribute(sb, "pid", pid); //$NON-NLS-1$
		appendXmlAttribute(sb, "name", getDisplayName()); //$NON-NLS-1$
		appendXmlAttribute(sb, "cleanupTime", formatTime(cleanupTime)); //$NON-NLS-1$
		appendXmlAttribute(sb, "objectCount", String.valueOf(removedObjects.size())); //$NON-NLS-1$
		sb.append('>').append(NEWLINE);
		for (InventoryObject object : removedObjects) {
			sb.append("  <InventoryObject"); //$NON-NLS-1$
			appendXmlAttribute(sb, "class", object.getClassName()); //$NON-NLS-1$
			appendXmlAttribute(sb, "name", object.getDisplayName()); //$NON-NLS-1$
			appendXmlAttribute(sb, "id", object.getPid()); //$NON-NLS-1$
			if (object.getLastModified() != null) {
				appendXmlAttribute(sb, "lastModified", formatTime(object.getLastModified())); //$NON-NLS-1$
			}
			sb.append("/>").append(NEWLINE); //$NON-NLS-1$
		}
		sb.append("</InventoryCleanupArchive>").append(NEWLINE); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * @return the text of a JSON object with displayName, cleanupTime (milliseconds),
	 *         objectCount and the array objects
	 */
	public String getJSONReport() {
		try {
			JSONObject json = new JSONObject();
			json.put("displayName", getDisplayName()); //$NON-NLS-1$
			json.put("cleanupTime", cleanupTime); //$NON-NLS-1$
			json.put("objectCount", removedObjects.size()); //$NON-NLS-1$
			JSONArray objects = new JSONArray();
			for (InventoryObject object : removedObjects) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("className", nullToJson(object.getClassName())); //$NON-NLS-1$
				jsonObject.put("name", nullToJson(object.getDisplayName())); //$NON-NLS-1$
				jsonObject.put("id", nullToJson(object.getPid())); //$NON-NLS-1$
				Calendar lastModified = object.getLastModified();
				if (lastModified != null) {
					jsonObject.put("lastModified", lastModified.getTimeInMillis()); //$NON-NLS-1$
				}
				objects.add(jsonObject);
			}
			json.put("objects", objects); //$NON-NLS-1$
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param withProperties true to list the properties of each removed object too
	 * @return a plain text report: a title line, then one line per removed object
	 */
	public String getTextReport(boolean withProperties) {
		StringBuilder sb = new StringBuilder();
		sb.append(getDisplayName());
		if (displayName != null) {
			sb.append(" - ").append(formatTime(cleanupTime)); //$NON-NLS-1$
		}
		sb.append(" (").append(removedObjects.size()).append(')').append(NEWLINE); //$NON-NLS-1$
		for (InventoryObject object : removedObjects) {
			sb.append("  ").append(object.getClassName()).append(' ').append(object.getDisplayName()); //$NON-NLS-1$
			if (object.getPid() != null) {
				sb.append(" [").append(object.getPid()).append(']'); //$NON-NLS-1$
			}
			sb.append(NEWLINE);
			if (withProperties) {
				for (Map.Entry<String, String> property : object.getProperties().entrySet()) {
					sb.append("    ").append(property.getKey()).append(" = ").append(property.getValue()).append(NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return sb.toString();
	}

	private static Object nullToJson(String value) {
		return (value == null) ? JSONObject.NULL : value;
	}

	private static String formatTime(long millis) {
		return Instant.ofEpochMilli(millis).toString();
	}

	private static String formatTime(Calendar calendar) {
		return (calendar == null) ? "" : formatTime(calendar.getTimeInMillis()); //$NON-NLS-1$
	}

	private static void appendCsvLine(StringBuilder sb, String[] fields) {
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			String field = (fields[i] == null) ? "" : fields[i]; //$NON-NLS-1$
			if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
				sb.append('"').append(field.replace("\"", "\"\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				sb.append(field);
			}
		}
		sb.append(NEWLINE);
	}

	private static void appendXmlAttribute(StringBuilder sb, String name, String value) {
		if (value == null) {
			return;
		}
		sb.append(' ').append(name).append("=\""); //$NON-NLS-1$
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				sb.append("&quot;"); //$NON-NLS-1$
				break;
			case '\n':
				sb.append("&#10;"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
		sb.append('"');
	}

	@Override
	public String toString() {
		return "InventoryCleanupArchive[" + getDisplayName() + ", pid=" + pid + ", objects=" + removedObjects.size() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
