package com.ibm.servicestation.web.ui.forms;

/**
 * Class RadioGroup
 * 
 * A radio group field, laid out as either a vertical or horizontal list.
 */

public class RadioGroup extends Field {

	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 9 Modification 0\n(C) Copyright Example Corp. 2011, 2021";

	/**
	 * Defaults to true, so a new group lays out as a vertical list until setVertical(false) is
	 * called.
	 */
	private boolean vertical = true;

	@Override
	public boolean isRadioGroup() {
		return true;
	}
	
	public boolean isVertical() {
		return vertical;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

}
