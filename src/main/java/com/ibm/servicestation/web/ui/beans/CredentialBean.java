package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.ui.controllers.AbstractController;
import com.ibm.servicestation.web.ui.forms.Field;
import com.ibm.servicestation.web.ui.forms.Form;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Backing bean for the EJBML &lt;servicestation:forEachCredential/&gt;
 * iteration tag (@see {@link CredentialIterator}).  It is also used as a
 * form wrapper.  Since it is a wrapper for an IBO, it makes sense to have a
 * wrapped field.
 * 
 */
public class CredentialBean implements IWrapper<AccessEntry> {

    static final String COPYRIGHT = "Acme Confidential\n"+
                                    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
                                    "(C) Copyright Acme Corp. 2011, 2022";

    private static final String CLASS_NAME_ATTR = "ClassName";

    /*
     *  Indicates whether associated to a scope or all
     */
    private static final String RESTRICTION_TYPE_ATTR = "RestrictionType";

    /*
     *  Indicates the credential type (i.e. SnmpAuth, etc)
     */
    private static final String CREDENTIAL_TYPE_ATTR = "CredentialType";

    /*
     *  Indicates the alias for the credential
     */
    private static final String NAME_ATTR = "name";

    private static final String PID_ATTR = "pid";
  
    /*
     *  Indicates the scope name of the credential
     */
    private static final String SCOPE_NAME_ATTR = "scopename";
    
    /*
     * The following attributes are a list of possible values for the
     * Administration of Credentials admin form.
     */
    private static final String ALL                 = "all"       ;
    private static final String LIMIT               = "limit"     ;

    private static final String CONFIRM_PASSWORD    = "_confirm"  ;
     
    
    /**
     * next and prev are only set through setNext and setPrevious. No constructor links beans.
     */
    private CredentialBean  next;
    private CredentialBean  prev;
    private AccessEntry     wrapped;

    public CredentialBean() {
        this(new AccessEntry());
    }

    public CredentialBean(AccessEntry wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Convert a form submission to a Credential bean.  We do this by
     * matching up each field value in the @link Form to a CredentialBean
     * property.
     * 
     * @param form
     */
    public CredentialBean(Form form) {
        // Starts from a new AccessEntry, so anything the form does not carry keeps that entry's
        // defaults.
        this(new AccessEntry());

        wrapped.setPid(form.getString(PID_ATTR));
        wrapped.setName(form.getString(NAME_ATTR));

        /* CredentialType check screens the case where a time out occurs for existing session */
        String                  type = form.getString(CREDENTIAL_TYPE_ATTR);
        // Without a credential type only pid and name are copied, and the scope restriction and
        // properties keep the defaults of a new AccessEntry.
        if(type != null){
        	List<Field>             fields  = null;



        	// On update every field is taken and used under its bare name. On add only fields
        	// under the chosen type's prefix are taken. WebSphereAuth spreads its fields over
        	// three groups suffixed 1 to 3, so all three are merged.
        	if(form.getAction().equals("update")){
        		fields  =  form.getAllFields(null);
        	}else{
        		if(type.equals("WebSphereAuth")){
        			fields  =  form.getAllFields(type+"1");
        			fields.addAll(form.getAllFields(type+"2"));
        			fields.addAll(form.getAllFields(type+"3"));
        		} else
        			fields  =  form.getAllFields(type);

        	}    
        
        String restrict       = form.getString(RESTRICTION_TYPE_ATTR);
        ScopeSet       scope          = null;

        // Only "limit" creates a scope. "all", null or any other value leaves the scope null,
        // meaning unrestricted. The scope built here carries only its pid.
        if (LIMIT.equals(restrict)) {
            scope = new ScopeSet();
            scope.setPid(form.getString(SCOPE_NAME_ATTR));
        }
        wrapped.setScopeRestriction(scope);
    
        
        if (fields != null) {
            for (Field field : fields) {
                String  fieldName       = field.getName();
                String  propertyName    = null;
                /*
                *  If passed in form was for update, we do the following because the
                *  user cannot change sensor type in edit mode, (checkbox was disabled so
                *  for example snmpv1Community is the actual property name rather than 
                *  "SnmpAuth3.snmpv1Community"). Also, the edit form does not include invisible values
                *  for snmpv1community, so they existing must be remained which is achieved by existing AccessEntry bean
                */
                if(form.getAction().equals("update")) {
                    propertyName    = fieldName;
                } else {
                	// Strip the type prefix plus one separator character. For type "SnmpAuth3" (9
                	// chars) the offset is 10, so "SnmpAuth3.snmpv1Community" becomes
                	// "snmpv1Community". WebSphereAuth fields also carry a group digit, so
                	// "WebSphereAuth" (13 chars) gets offset 15, and "WebSphereAuth1.x" becomes
                	// "x".
                	int typeLength=type.length() + 1;
                	if(type.equals("WebSphereAuth"))
                		typeLength=typeLength+1;
                		propertyName    = fieldName.substring(typeLength);
                    
                }

                Object  value           = form.getValue(fieldName);
                
                /* Should not process formName and CONFIRMED PASSWORD Values*/
                if (((field.isPassword() && field.getName().endsWith(CONFIRM_PASSWORD)) || 
                		field.getName().equals("formName"))){
                	continue;
                }

                else if(form.getAction().equals("update") && (field.getName().equals(CREDENTIAL_TYPE_ATTR) ||
                		field.getName().equals(RESTRICTION_TYPE_ATTR) ||field.getName().equals("order") || field.getName().equals("pid")||
                		field.getName().equals("ipAddress") || field.getName().equals("testB"))){
                	continue;
                }
                // The ClassName field selects the authenticator class instead of becoming a
                // property.
                if (CLASS_NAME_ATTR.equals(propertyName)) {
                    wrapped.setAuthClassName((String) value);
                }
                else {
                    wrapped.setProperty(propertyName, value);
                }
            }
           }
           }
    }

    /**
     * Use the Model API to add this access entry (credential).
     * 
     * @param   api used to perform the addition
     * @throws  Exception
     */
    public void addAccessEntry(ModelApiHelper api) throws Exception {
        api.addAccessEntry(wrapped);
    }

    /**
     * Return the display label of the authentication class.
     * 
     * @return the authenticator label
     */
    public String getAuthClassLabel() {
        return getAuthClassLabel(getAuthClassSimpleName());
    }

    /**
     * The label is the simple class name unchanged.
     */
    public static String getAuthClassLabel(String credType) {
        return credType;
    }

    /**
     * Return the authentication class name.
     * 
     * @return the authenticator class name
     */
    public String getAuthClassName() {
        return wrapped.getAuthClassName();
    }

    /**
     * Return the simple name of the authentication class.
     * 
     * @return the authenticator class simple name
     */
    public String getAuthClassSimpleName() {
        return wrapped.getAuthClassSimpleName();
    }
    
    /**
     * Return the alias of this credential.
     * 
     * @return the alias
     */
    public String getName() {
        return wrapped.getName();
    }

    public CredentialBean getNext() {
        return next;
    }

    public int getOrder() {
        return wrapped.getOrder();
    }

    /**  
     * Return the unique PID associated with the credential.
     *   
     * @return      Unique PID string
     **/
    public String getPid() {
        return wrapped.getPid();
    }

    public CredentialBean getPrevious() {
        return prev;
    }

    /**
     * Return the properties (as a Map) of the given access entry.
     * 
     * @return properties
     */
    public Map<String, Object> getProperties() {
        return wrapped.getProperties();        
    }
    
    /**
     * Return the name of the scope set associated with this access entry.
     * 
     * @return      the scope set name
     */
    public String getScopeName() {
        ScopeSet    scope   = wrapped.getScopeRestriction();

        // null when the credential is not restricted to a scope.
        return (scope == null)
            ? null
            : scope.getDisplayName();
    }

    /**
     * Return the PID of the scope set associated with this access entry.
     * 
     * @return      the scope set PID
     */
    public String getScopePid() {
        ScopeSet    scope   = wrapped.getScopeRestriction();

        return (scope == null)
            ? null
            : scope.getPid();
    }

    /**
     * Indicates whether the restricting scope set no longer exists.
     * 
     * @return              true if a scope set is assigned but missing
     */
    public boolean isScopeSetMissing() {
        ScopeSet    scope           = wrapped.getScopeRestriction();
		// An unrestricted credential is never reported as missing its scope set.
		return (scope == null) ? false : scope.isMissing();
    }

    /**
     * Return the user name associated with the AccessEntry (Credential)
     * can throw a NullPointerException
     */
    public String getUserName() {
    	return wrapped.getUserName();
    }
    /**
     * Return the date the credential's password was last changed,
     * or null if it is not known
     */
    public String getPasswordLastChanged() {
        long lastChanged = wrapped.getPasswordLastchanged();
        // Zero or negative means unknown. updateAccessEntry stores -1 when the secret did not
        // change, so this returns null after such an update.
        if(lastChanged <= 0){
        	return null;
        }
    	Date date = new Date(lastChanged );
    	// Month and day without leading zeros and a two-digit year, in the JVM's default time
    	// zone. A new formatter is built per call because SimpleDateFormat is not thread-safe.
    	SimpleDateFormat formatter=new SimpleDateFormat("M/d/yy");
    	
    	return formatter.format(date);
    }

    /**
     * Writes properties under their bare names, not type-prefixed ones. This matches the update
     * path of the Form constructor, which reads bare names.
     */
    public void populate(Form form) {
        String  type    = getAuthClassSimpleName();
        String  scope   = getScopePid();
        
        form.setValue(PID_ATTR, getPid());
        form.setValue(CREDENTIAL_TYPE_ATTR, type);
        form.setValue(NAME_ATTR, getName());
        form.setValue(SCOPE_NAME_ATTR, scope);
        // A null or empty scope PID selects "all".
        if (AbstractController.isEmpty(scope))
            form.setValue(RESTRICTION_TYPE_ATTR, ALL);
        else
            form.setValue(RESTRICTION_TYPE_ATTR, LIMIT);

        Map<String, Object>    properties     = getProperties();
        if (properties != null) {         	
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String  name    = entry.getKey();
                Object  value   = entry.getValue();                
                form.setValue(name, value);
            }
        }
    }

    public void setNext(CredentialBean next) {
        this.next = next;
    }

    public void setPrevious(CredentialBean prev) {
        this.prev = prev;
    }

    /** {@inheritDoc} */
    public void setWrapped(AccessEntry wrapped) {
        this.wrapped = wrapped;
    }

    /** {@inheritDoc} */
    public AccessEntry getWrapped() {
        return wrapped;
    }

    /**
     * For debugging only.  Prints out all the values of the
     * wrapped AccessEntry.  The wrapped object's toString may not be very 
     * helpful as the attributes are not spelled out.
     * 
     * @return		Printed representation of the wrapped AccessEntry with all attributes
     */
    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CredentialBean [getAuthClassLabel()=");
		builder.append(getAuthClassLabel());
		builder.append(", getAuthClassName()=");
		builder.append(getAuthClassName());
		builder.append(", getAuthClassSimpleName()=");
		builder.append(getAuthClassSimpleName());
		builder.append(", getName()=");
		builder.append(getName());
		builder.append(", getPid()=");
		builder.append(getPid());
		builder.append(", getProperties()=");
		builder.append(getProperties());
		builder.append(", getScopeName()=");
		builder.append(getScopePid());
		builder.append(", getUserName()=");
		builder.append(getUserName());
		builder.append("]");
		return builder.toString();
	}

	public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        
        // Use if statements to ensure no NullPointerExceptions are thrown.
        // If any of the attributes are null, place a JSONObject.NULL in its place
        
        Map<String, Object> props = getProperties();
        
        json.put("authClassLabel", getAuthClassLabel() != null ? getAuthClassLabel() : JSONObject.NULL);
        json.put("authClassName", getAuthClassName() != null ? getAuthClassName() : JSONObject.NULL);
        json.put("authClassSimpleName", getAuthClassSimpleName() != null ? getAuthClassSimpleName() : JSONObject.NULL);
        json.put("name", getName() != null ? getName() : JSONObject.NULL);
        json.put("pid", getPid() != null ? getPid() : JSONObject.NULL);
        json.put("scopeSetName", getScopeName() != null ? getScopeName() : JSONObject.NULL);
        json.put("scopeSetPID", getScopePid() != null ? getScopePid() : JSONObject.NULL);
        json.put("userName", getUserName() != null ? getUserName() : JSONObject.NULL);
        json.put("passwordLastChanged", getPasswordLastChanged() != null ? getPasswordLastChanged() : JSONObject.NULL);
        // A primitive boolean, so no null check is needed.
        json.put("scopeSetMissing", isScopeSetMissing());
       
        if(props != null)
        {
        	JSONObject jsonProps = new JSONObject();
        	for(Map.Entry<String, Object> entry : props.entrySet())
	        {
        		// Values are stringified with String.valueOf, so numbers and booleans reach the
        		// JSON as strings. Null values become JSON null.
        		jsonProps.put(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : JSONObject.NULL);
	        }
        	
	        json.put("properties", jsonProps);
        }
        else
        {
        	// A null property map yields "properties": null rather than an empty object.
        	json.put("properties", JSONObject.NULL);
        }

        return json;
    }

    /**
     * Update this access entry (credential).
     * 
     * @param   api used to perform the set
     * @throws  Exception
     */
    public void updateAccessEntry(ModelApiHelper api) throws Exception {
        
        // Starts from the stored entry and copies over only name, properties and scope. Pid, order
        // and authenticator class stay as stored.
        AccessEntry ae = api.getAccessEntry(wrapped.getPid()); 
        // Must run before setProperties so the stored user name is compared with the submitted one
        // and not overwritten first.
        boolean isPasswordchanged = verifyPasswordModification(ae,wrapped);
        ae.setName(wrapped.getName());
        ae.setProperties(wrapped.getProperties());
        ae.setScopeRestriction(wrapped.getScopeRestriction());
        if(isPasswordchanged){
        	ae.setPasswordLastchanged(System.currentTimeMillis());
        	
        }else{
        	// -1 marks "not changed in this update", which getPasswordLastChanged reports as
        	// unknown.
        	ae.setPasswordLastchanged(-1);
        }
        api.updateAccessEntry(ae);
    }

	/**
	 * A blank secret means the field was left untouched. For SnmpAuth a nonblank community string
	 * counts as a change. For other types, a different user name or a nonblank password counts as
	 * a change.
	 */
	private boolean verifyPasswordModification(AccessEntry old,
			AccessEntry updated){
		String type = old.getAuthClassSimpleName();
		
        // The type comes from the stored entry, since the update path never sets an authenticator
        // class.
        if(type.equals("SnmpAuth")){
        	String communityString= (String)updated.getProperty("communitystring",null);
        	if(communityString!=null &&  !communityString.trim().isEmpty())
        		return true;
        	}
		

		
		else{
        	if (old != null && !updated.getUserName().equals(old.getUserName()))
        		return true;
			
			String newPasswd= (String)updated.getProperty("password",null);
			if(newPasswd!=null &&  !newPasswd.trim().isEmpty())
				return true;
		}
		
		return false;
	}

}
