package com.ibm.servicestation.web;

import java.io.File;

/**
 * What a request renders: a raw payload (text, bytes or a file) or a Velocity view
 * <code>&lt;controller&gt;/&lt;action&gt;.vtl</code>, inside a layout unless {@link #NO_LAYOUT}.
 */
public class Render {

	/**
	 * Layout name that renders a view without the page layout.
	 */
	public static final String NO_LAYOUT = IWebConstants.NO_LAYOUT;

	/**
	 * The fields are null until set. They only record choices, and the dispatcher reads them after
	 * the action.
	 */
	private String action;

	private String template;

	private String layout;

	private String contentType;

	private String text;

	private byte[] bytes;

	private File file;

	/**
	 * A status of 0 means unset, and the response then keeps the container's default status.
	 */
	private int status;

	/**
	 * When true, any pending redirect is ignored and the payload is written, even if no content
	 * was set.
	 */
	private boolean responseRequired;

	/**
	 * Renders the view of another action of the current controller.
	 */
	public Render action(String name) {
		this.action = name;
		return this;
	}

	/**
	 * Renders the given template path, e.g. <code>appliance/edit.vtl</code>.
	 */
	public Render template(String path) {
		this.template = path;
		return this;
	}

	/**
	 * Selects the layout by name; {@link #NO_LAYOUT} renders the view alone.
	 */
	public Render layout(String name) {
		this.layout = name;
		return this;
	}

	/**
	 * Sets the content type of the response.
	 */
	public Render contentType(String type) {
		this.contentType = type;
		return this;
	}

	/**
	 * Marks that the payload set here is the response, written as it is.
	 */
	public Render setResponseRequired(boolean required) {
		// Setting this to true with no text, bytes or file writes an empty body.
		this.responseRequired = required;
		return this;
	}

	/**
	 * Sets a text payload.
	 */
	public Render text(String content) {
		this.text = content;
		return this;
	}

	/**
	 * Sets a file payload.
	 */
	public Render file(File f) {
		this.file = f;
		return this;
	}

	/**
	 * Sets a binary payload.
	 */
	public Render bytes(byte[] content) {
		this.bytes = content;
		return this;
	}

	/**
	 * Sets a file payload.
	 */
	public void setFile(File f) {
		file(f);
	}

	/**
	 * Sets a binary payload.
	 */
	public void setBytes(byte[] content) {
		bytes(content);
	}

	/**
	 * Sets the HTTP status of the response.
	 */
	public Render status(int code) {
		this.status = code;
		return this;
	}

	public String getAction() {
		return action;
	}

	public String getTemplate() {
		return template;
	}

	public String getLayout() {
		return layout;
	}

	public String getContentType() {
		return contentType;
	}

	public String getText() {
		return text;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @return the HTTP status, 0 when unset
	 */
	public int getStatus() {
		return status;
	}

	public boolean isResponseRequired() {
		return responseRequired;
	}

	/**
	 * @return true when a raw payload is to be written instead of a view
	 */
	public boolean hasPayload() {
		// When more than one payload is set, the dispatcher uses the text first, then the bytes,
		// then the file.
		return responseRequired || text != null || bytes != null || file != null;
	}
}
