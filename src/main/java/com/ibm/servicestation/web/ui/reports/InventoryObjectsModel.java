/*
 * Holds the inventory report model: groups of inventory types built from an XML definition in the
 * bundle, plus the time the data was collected. The model can be queried by type name, pruned of
 * empty types, and serialized to JSON for the web UI. Group counts and suspect flags are computed
 * from each group's types at the moment they are read.
 */
package com.ibm.servicestation.web.ui.reports;

import com.ibm.servicestation.utils.BeanBuilder;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.web.IWebConstants;
import com.ibm.servicestation.web.ui.Activator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.xml.sax.SAXException;

public class InventoryObjectsModel implements IWebConstants
{
	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	// Default inventory objects definition in the bundle
    private static final String INVENTORY_OBJECTS_PATH = "/data/InventoryObjects.xml"; //$NON-NLS-1$
 	
	public static InventoryObjectsModel load() throws IOException, SAXException
	{
		return(load(INVENTORY_OBJECTS_PATH));
	}

	public static InventoryObjectsModel load(String file) throws IOException, SAXException
	{
		// The private constructor means instances come only from here; BeanBuilder reads the named
		// resource from this plugin's bundle and fills the new bean.
		BeanBuilder bb = new BeanBuilder(Activator.getDefault().getBundle(), file);
		InventoryObjectsModel bean = new InventoryObjectsModel();
		bb.buildBean(bean);
		
		return(bean);
	}
	
	/**
	 * -1 means no collection time has been set; isCollected and getCollectedOnTS both test for it.
	 */
	private long collectedTime = -1;
	private List<InventoryGroup> groups = new ArrayList<InventoryGroup>();
	
	private InventoryObjectsModel()
	{
	}
	
	public void addGroup(InventoryGroup group)
	{
		groups.add(group);
	}
	
	public InventoryGroup createGroup()
	{
		return(new InventoryGroup());
	}

	public long getCollectedOnTime()
	{
		return(collectedTime);
	}
	
	public String getCollectedOnTS()
	{
		if (collectedTime == -1) {
			return(null);
		}
		return(DateTimeFormat.Compact.format(collectedTime));
	}
	
	public List<InventoryGroup> getGroups()
	{
		return(Collections.unmodifiableList(groups));
	}
	
	/**
	 * Returns the first match, searching groups in list order. The name must not be null, because
	 * equals is called on it.
	 */
	public InventoryType getTypeByName(String name)
	{
		for (InventoryGroup group : groups) {
			for (InventoryType type : group.getTypes()) {
				if (name.equals(type.getName())) {
					return(type);
				}
			}
		}
		return(null);
	}
	
	/**
	 * Builds a new list on each call, flattening all groups in order, so changes to it do not
	 * reach the groups.
	 */
	public List<InventoryType> getTypes()
	{
		List<InventoryType> types = new ArrayList<InventoryType>();
		for (InventoryGroup group : groups) {
			types.addAll(group.getTypes());
		}
		return(types);
	}
	
	public boolean isCollected()
	{
		return(collectedTime != -1);
	}
	
	public boolean isResultsSuspect()
	{
		for (InventoryGroup group : groups) {
			if (group.isResultsSuspect()) {
				return(true);
			}
		}
		return(false);
	}
	
	public void setCollectedTime(long time)
	{
		this.collectedTime = time;
	}

	public void prune()
	{
		for (InventoryGroup group : groups) {
			// Removals are gathered first and applied after the loop, because getTypes is a view
			// of the list being iterated and removing inside the loop would break the iteration.
			ArrayList<InventoryType> removeList = new ArrayList<InventoryType>();
			for (InventoryType type : group.getTypes()) {
				// A null, zero or negative count all mark a type as empty.
				if (type.getCount() == null || type.getCount() < 1) {
					removeList.add(type);
				}
			}

			if (removeList.size() > 0) {
				group.removeSpecifiedTypes(removeList);
			}
		}
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();

		String collectedOnTS = getCollectedOnTS();
		List<InventoryGroup> groups = getGroups();

		JSONArray jsonGroups = new JSONArray();
		if (groups != null) {
			for(InventoryGroup group : groups) {
				if (group != null) {
					JSONObject jsonGroup = new JSONObject();

					Integer count = group.getCount();
					String datasetName = group.getDatasetName();
					String iconName = group.getIconName();
					String label = group.getLabel();
					String name = group.getName();

					// If the label is defined with NLS vars then strip them out
					if (label != null && label.startsWith("${i18n.") && label.endsWith("}")) {
						// Seven is the length of the "${i18n." prefix, so "${i18n.servers}"
						// becomes "servers".
						label = label.substring(7, label.length()-1);
					}

					// Fix any null properties to be a json null
					jsonGroup.put("count", (count != null) ? count : JSONObject.NULL);
					jsonGroup.put("datasetName", (datasetName != null) ? datasetName : JSONObject.NULL);
					jsonGroup.put("iconName", (iconName != null) ? iconName : JSONObject.NULL);
					jsonGroup.put("label", (label != null) ? label : JSONObject.NULL);
					jsonGroup.put("name", (name != null) ? name : JSONObject.NULL);
					jsonGroup.put("isResultsSuspect", group.isResultsSuspect());

					jsonGroups.put(jsonGroup);
				}
			}
		}

		// Fix any null properties to be a json null
		json.put("collectedOn", getCollectedOnTime());
		json.put("collectedOnTS", (collectedOnTS != null) ? collectedOnTS : JSONObject.NULL);
		json.put("groups", jsonGroups);

		return json;
	}
}
