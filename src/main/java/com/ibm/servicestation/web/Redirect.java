package com.ibm.servicestation.web;

/**
 * A pending redirect to <code>/&lt;controller&gt;/&lt;action&gt;/&lt;entityId&gt;</code>, sent
 * after the action. Unset parts default to the current controller and the action "index".
 */
public class Redirect {

	private String controllerName;

	private String actionName;

	private String entityId;

	/**
	 * Once set, back stays set and overrides the controller, action and entity id when the
	 * redirect is sent.
	 */
	private boolean back;

	/**
	 * Sets the target controller.
	 */
	public Redirect controller(String name) {
		this.controllerName = name;
		return this;
	}

	/**
	 * Sets the target action.
	 */
	public Redirect action(String name) {
		this.actionName = name;
		return this;
	}

	/**
	 * Sets the target entity id.
	 */
	public Redirect entityId(String id) {
		this.entityId = id;
		return this;
	}

	/**
	 * Sets the target entity id.
	 */
	public void setEntityId(String id) {
		this.entityId = id;
	}

	/**
	 * Goes back to the previous page (the Referer) instead.
	 */
	public void back() {
		// Without a Referer header, the dispatcher sends the user to the main controller instead.
		this.back = true;
	}

	/**
	 * @return true when the redirect goes back to the previous page
	 */
	public boolean isBack() {
		return back;
	}

	/**
	 * @return the controller name, or null when unset
	 */
	public String getControllerName() {
		return controllerName;
	}

	/**
	 * @return the action name, or null when unset
	 */
	public String getActionName() {
		return actionName;
	}

	/**
	 * @return the entity id, or null when unset
	 */
	public String getEntityId() {
		return entityId;
	}
}
