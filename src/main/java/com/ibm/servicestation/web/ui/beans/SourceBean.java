package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.IModelApiAdmin;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * <code>SourceBean.java</code> is a POJO that represents a linked source.
 */
public class SourceBean implements IModelApiConstants {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Compares getName, which falls back to the PID when no name is set.
	 */
	private static class OrderByName implements Comparator<SourceBean> {
		@Override
		public int compare(SourceBean first, SourceBean second) {
			String firstName = first.getName();
			String secondName = second.getName();
			return firstName.compareTo(secondName);
		}
	}

	/**
	 * The placeholder {0} takes the escaped PID, bound by NLS.bind.
	 */
	private static final String SERVICE_PID_FILTER = "(service.pid={0})"; //$NON-NLS-1$

	/**
	 * Get the PID of the source that is currently linked to service station.
	 * 
	 * @return PID String, or null if no source is linked.
	 */
	public static String getLinkedPID() {
		// A fresh tracker is opened and closed on each call, so no service reference is held
		// afterwards.
		ServiceTracker<IModelApiAdmin, IModelApiAdmin> st = new ServiceTracker<IModelApiAdmin, IModelApiAdmin>(Activator.context, IModelApiAdmin.class.getName(), null);
		st.open();
		try {
			IModelApiAdmin admin = st.getService();
			if (admin == null) {
				return null; // model bundle unavailable
			}
			return admin.getLinkedProviderPID();
		} finally {
			st.close();
		}
    }

	/**
	 * Get the source that is currently linked to service station.
	 * 
	 * @return The linked SourceBean, or null if no source is linked.
	 */
	public static SourceBean getLinkedSource() {
    	String pid = getLinkedPID();
		if (pid != null) {
			return getSource(pid);
		}
		return null;
    }

	/**
	 * Get a specific source object.
	 * 
	 * @return The SourceBean that can be used by a JSP.
	 */
	public static SourceBean getSource(String pid) {
		ServiceReference<?>[] refs = null;
		try {
			refs = Activator.context.getServiceReferences(IModelApiProvider.class.getName(),
					NLS.bind(SERVICE_PID_FILTER, escapeFilterValue(pid)));
		} catch (InvalidSyntaxException e) {
			// impossible
		}
		if (refs != null) {
			return new SourceBean(refs[0], getLinkedPID());
		}
		return null;
	}

	/**
	 * Escape the characters that have a special meaning in a filter value.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Get a list of sources that are available to be linked or have been linked
	 * to service station. The list is sorted by source name.
	 * 
	 * @return The list of SourceBeans that are ready for JSPs. Returns null of
	 *         none are configured.
	 */
	public static List<SourceBean> getSources() {
		List<SourceBean> beans = null;
		ServiceTracker<IModelApiProvider, IModelApiProvider> st = new ServiceTracker<IModelApiProvider, IModelApiProvider>(Activator.context, IModelApiProvider.class.getName(), null);
		st.open();
		try {
			// Read once, so every bean in the list is compared against the same linked PID.
			String linkedPid = getLinkedPID();
			ServiceReference<IModelApiProvider>[] refs = st.getServiceReferences();
			if (refs != null) {
				beans = new ArrayList<SourceBean>();
				for (ServiceReference<IModelApiProvider> ref : refs) {
					beans.add(new SourceBean(ref, linkedPid));
				}
				Collections.sort(beans, new OrderByName());
			}
		} finally {
			st.close();
		}
		return beans;
	}

	public static String getTypeLabelPrefix(String type) {
		return "Taddm"; //$NON-NLS-1$
	}

    /**
     * Change the source that is linked to service station.
     * 
     * @param pid The PID of hte source to link.
     * @return The result of the model admin service, or null if the service is
     *         unavailable.
     */
    public static String setLinkedPID(String pid) {
		ServiceTracker<IModelApiAdmin, IModelApiAdmin> st = new ServiceTracker<IModelApiAdmin, IModelApiAdmin>(Activator.context, IModelApiAdmin.class.getName(), null);
		st.open();
		try {
			IModelApiAdmin admin = st.getService();
			if (admin == null) {
				return null; // model bundle unavailable
			}
			return admin.setLinkedProviderPID(pid);
		} finally {
			st.close();
		}
    }

    /**
     * Unlink the specified source.
     * 
     * @param pid The PID of hte source to unlink.
     */
    public static void setUnlinkedPID(String pid) {
		ServiceTracker<IModelApiAdmin, IModelApiAdmin> st = new ServiceTracker<IModelApiAdmin, IModelApiAdmin>(Activator.context, IModelApiAdmin.class.getName(), null);
		st.open();
		try {
			IModelApiAdmin admin = st.getService();
			if (admin != null) {
				admin.setUnlinkedProviderPID(pid);
			}
		} finally {
			st.close();
		}
    }
    
    private List<String> comments = new ArrayList<String>();
    private boolean active;           // is this the actively linked source
    private String name;
    private final String pid;
    private boolean editAllowed;
    private Boolean enabled;
    private String host;
    private String mode;              // e.g. "embedded"
    private String password;
    private Integer port;
    private String userid;
    private String type;


	/**
	 * Reads the source settings from the service properties. A property of any other type throws
	 * ClassCastException. A bean is active only when it has a PID that equals the linked PID.
	 */
	private SourceBean(ServiceReference<?> ref, String linkedPid) {
		this.pid = (String) ref.getProperty("service.pid");
		if (pid != null) {
			active = pid.equals(linkedPid);
		}
		this.name = (String) ref.getProperty("source.name");
		this.host = (String) ref.getProperty("source.host");
		this.port = (Integer) ref.getProperty("source.port");
		this.userid = (String) ref.getProperty("source.userid");
		this.password = (String) ref.getProperty("source.password");
		this.enabled = (Boolean) ref.getProperty("source.enabled");
		this.mode = (String) ref.getProperty("source.mode");
		this.type = (String) ref.getProperty("source.type");
		// Each comment becomes a "label: value" line, for example "Port: 9530".
		addComment("Host", host);
		addComment("Port", port);
		addComment("User id", userid);
		// Debug mode allows editing every source. Otherwise embedded sources are read-only.
		if (State.isDebug()) {
			setEditAllowed(true);
		} else {
			setEditAllowed(!isEmbedded());
		}
	}

    /**
     * Create an empty bean with just the PID as the source.
     * 
     * @param pid The PID of the source.
     */
    @SuppressWarnings("nls")
	private SourceBean(String pid) {
    	this.pid = pid;
	}

    @SuppressWarnings("nls")
	public void addComment(String msg) {
		comments.add(msg);
	}

    @SuppressWarnings("nls")
	public void addComment(String prop, Object value) {
		prop = prop + ": ";
		if (value != null) {
			prop = prop + value;
		}
		comments.add(prop);
	}

    @SuppressWarnings("nls")
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof SourceBean)) {
			return false;
		}
		SourceBean other = (SourceBean) obj;
		if (pid == null) {
			if (other.pid != null) {
				return false;
			}
		} else if (!pid.equals(other.pid)) {
			return false;
		}
		return true;
	}

	public List<String> getComments() {
		return comments;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public String getHost() {
		return host;
	}

	public String getHostAndPort() {
    	// With no host this returns null even if a port is set. Example: "srv" with port 9530
    	// gives "srv:9530", and "srv" alone with no port.
    	if (host == null) {
    		return null;
    	}
    	StringBuffer s = new StringBuffer();
    	s.append(host);
    	if (port != null) {
    		s.append(':');
    		s.append(port);
    	}
		return s.toString();
	}

	public String getMode() {
		return mode;
	}

	public String getName() {
		// Falls back to the PID, so a source without a name still sorts and displays.
		if (name == null) {
			return pid;
		}
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getPid() {
		return pid;
	}

	public Integer getPort() {
		return port;
	}

	public String getType() {
		return type;
	}

	public String getTypeLabelPrefix() {
		return getTypeLabelPrefix(getType());
	}

	public String getUserid() {
		return userid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pid == null) ? 0 : pid.hashCode());
		return result;
	}

	public boolean isEditAllowed() {
		return editAllowed;
	}

	public boolean isEmbedded() {
		// Constant first, so a null mode simply gives false.
		return "embedded".equals(getMode()); //$NON-NLS-1$
	}

	public boolean isLinked() {
		return active;
	}

	public void setEditAllowed(boolean editAllowed) {
		this.editAllowed = editAllowed;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}


	@SuppressWarnings("nls")
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SourceBean [pid=");
		sb.append(pid);
		sb.append(",name=");
		sb.append(getName());
		sb.append(",active=");
		sb.append(active);
		sb.append(", editAllowed=");
		sb.append(editAllowed);
		sb.append(", enabled=");
		sb.append(enabled);
		sb.append(", host=");
		sb.append(host);
		sb.append(", mode=");
		sb.append(mode);
		sb.append(", password=");
		// Never expose the password text
		sb.append(password == null ? null : "****");
		sb.append(", port=");
		sb.append(port);
		sb.append(", type=");
		sb.append(type);
		sb.append(", userid=");
		sb.append(userid);
		sb.append("]");
		return sb.toString();
	}
}
