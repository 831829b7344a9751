package com.ibm.servicestation.web.ui.forms;

/**
 * Class Button
 * 
 * A button is a field which acts as a control, triggering an onclick action.
 */

public class Button extends Field {

	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 9 Modification 0\n(C) Copyright Example Corp. 2011, 2021";

	/**
	 * Named values a caller may pass to setTarget; the setter itself accepts any string, including
	 * null.
	 */
	public static final String WINDOW_TARGET = "window";

	public static final String CONFIG_TARGET = "config";

	public static final String HELP_TARGET = "help";

	private String action;

	private String confirm; // sometimes called prompt

	private String target;

	/**
	 * The type is fixed to "button" at construction; callers can still change it through the
	 * inherited setter.
	 */
	public Button() {
		setType("button");
	}

	@Override
	protected void buildToString(StringBuilder sb) {
		sb.append(", action=");
		sb.append(action);
		sb.append(", prompt=");
		sb.append(confirm);
		sb.append(", target=");
		sb.append(target);
		sb.append(", isCancel()=");
		sb.append(isCancel());
		sb.append(", isSubmit()=");
		sb.append(isSubmit());
	}

	/**
	 * Get the onclick action.
	 * 
	 * @return the onclick action
	 */
	public String getAction() {
		return action;
	}

	public String getConfirm() {
		return confirm;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public boolean isButton() {
		return true;
	}

	/**
	 * Set the onclick action.
	 * 
	 * @param action
	 *            the onclick action
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * setConfirm - button prompt/confirm value
	 * 
	 * @param prompt
	 *            the prompt/confirm value
	 */
	public void setConfirm(String prompt) {
		this.confirm = prompt;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
