/*
 * Serves the user-group administration pages. authorizeCommand maps each known command name to a
 * permission on "/admin/user/groups" and limits the mutating ones to POST, and the matching
 * underscore-prefixed method then fills an AjaxResponse with JSON. The handlers list one page of
 * groups with optional sorting, return one group's editable properties or its display details, and
 * create, update and delete groups through UserGroupBean. Create and update also write an audit
 * entry. Each handler keeps a local success flag, adds info or error text localized through the
 * web context, and sets success on the response as its last step.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ScopesetOptions;
import com.ibm.servicestation.web.ui.beans.UserAccountBean;
import com.ibm.servicestation.web.ui.beans.UserGroupBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

/**
 * Each public method whose name starts with an underscore matches a command name checked in
 * authorizeCommand, such as getInfo and _getInfo.
 */
public class UsergrpsHandler extends AbstractHandler {
    public static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    private static final String OBJECT_ATTR = "object";
    /**
     * Constants starting with I18N_ are message keys passed to ctx.bind for localized text. The
     * CREATED, UPDATED and DELETED keys are bound with the group name, and the NOT_ keys are bound
     * either alone or with the caught throwable.
     */
    private static final String I18N_SCOPESET_NO_RESTRICTIONS = "labelUserGroupScopeRestrictAllow";
    private static final String I18N_DELETED = "labelUserGroupDeleted";
    private static final String I18N_NOT_ACQUIRED = "labelUserGroupNotAcquired";
    private static final String I18N_NOT_CREATED = "labelUserGroupNotCreated";
    private static final String I18N_NOT_DELETED = "labelUserGroupNotDeleted";
    /**
     * Request parameter holding the group pid. Only _putUserGrps reads it; the other single-group
     * handlers take the pid from the web context's entity id.
     */
    private static final String PARAM_USER_GRP_ID = "pid";
    private static final String I18N_CREATED = "labelUserGroupCreated";
    private static final String I18N_NOT_UPDATED = "labelUserGroupNotUpdated";
    private static final String I18N_UPDATED = "labelUserGroupUpdated";
    private static final String I18N_ADMIN_DESC = "labelAdministrationDescription";
    private static final String NAME_ATTR = "name";
    private static final String DESC_ATTR = "desc";
    /**
     * JSON key used in place of DESC_ATTR for the Administrator row, whose value is the message
     * key I18N_ADMIN_DESC rather than the stored description.
     */
    private static final String LABEL_ADMIN_DESCRIPTION = "labelDescAdm";
    private static final String AUTHORITY_ATTR = "authority";
    private static final String SCOPESETS_ATTR = "scopesets";



    /**
     * Individual page controller, responsible for loading the respective data set
     *
     * @param controller the owning controller
     */
    public UsergrpsHandler(V2Controller controller)
    {
        super(controller);
    }


    /**
     * Check authorization for invoking the requested data handler method
     */
    @Override
    public boolean authorizeCommand(String command)
    {
        // Starts as false, so a logged-out user, an unknown command or a failed authorization all
        // return false.
        boolean authorized = false;

        if (isUserLoggedIn())
            try {
                UserPermission permission = null;

                // The three read commands need READ and deleteUserGrps needs DELETE. postUserGrps
                // needs EXECUTE and putUserGrps needs CREATE, and these two, like delete, also
                // restrict the request to POST.
                switch(command) {
                case "getInfo":
                    permission = new UserPermission("/admin/user/groups", Action.READ);
                    break;
                case "deleteUserGrps":
                    permission = new UserPermission("/admin/user/groups", Action.DELETE);
                    setHttpAuthorizedMethods("POST");
                    break;
                case "getUserGrps":
                    permission = new UserPermission("/admin/user/groups", Action.READ);
                    break;
                case "getUserGrp":
                    permission = new UserPermission("/admin/user/groups", Action.READ);
                    break;
                case "postUserGrps":
                    permission = new UserPermission("/admin/user/groups", Action.EXECUTE);
                    setHttpAuthorizedMethods("POST");
                    break;
                case "putUserGrps":
                    permission = new UserPermission("/admin/user/groups", Action.CREATE);
                    setHttpAuthorizedMethods("POST");
                    break;
                default:
                    authorized = false;
                }

                // permission stays null only for an unknown command, so authorize is never called
                // in that case.
                if (permission != null) {
                    // If authorize throws, the next line is skipped and the exception is logged
                    // below, so the method returns false.
                    UserContext.authorize(permission);
                    authorized = true;
                }
            } catch (Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e);
            }

        return authorized;
    }

    
 
    /**
     * Process user groups - get all user groups
     *
     * @param ajaxResponse the response object collecting the json payload
     */
    public void _getUserGrps(AjaxResponse ajaxResponse)
    {
        boolean success = true;
        // Read request parameters.
        int page = Integer.parseInt(getHttpParameter("page"), 10);
        int entriesPerPage = Integer.parseInt(getHttpParameter("entriesPerPage"), 10);
        // ascending is read only when orderBy is present. Otherwise both stay null and the groups
        // keep the order in which getGroups returns them.
        boolean sort = getHttpParameter("orderBy") != null;
        final String orderBy = sort ? getHttpParameter("orderBy") : null;
        final Boolean ascending = sort ? Boolean.parseBoolean(getHttpParameter("ascending")) : null;
        // A collator for the user's locale orders names and descriptions by language rules rather
        // than by raw character codes.
        final Collator collator = Collator.getInstance(UserContext.getLocale());
        // Pages count from 1 and both indices are inclusive: page 3 with 10 entries per page gives
        // firstIndex 20 and lastIndex 29.
        int firstIndex = entriesPerPage*(page-1);
        int lastIndex = firstIndex+entriesPerPage-1;
        JSONArray jsonEntries = new JSONArray();
  
        // Create a data entry holder class.
        class DataEntry
        {
            public String name;
            public String description;
            public String pid;
  
            public DataEntry(String name, String description, 
                    String pid) {
                this.name = name != null ? name : "";
                this.description = description != null
                        ? description
                                : "";
                        this.pid = pid;
            }
        }
        // Create result array.
        List<DataEntry> list = new ArrayList<DataEntry>();

        Iterable<UserGroupBean> userGroups = UserGroupBean.getGroups();
        for (UserGroupBean bean : userGroups) {
            list.add(new DataEntry(bean.getName(), 
                    bean.getDescription(), 
                    bean.getPid()));
        }
        // Clamps the last index to the end of the list: with 25 groups the page-3 example becomes
        // 20 to 24, and an empty list gives -1. Sorting later does not change the size, so the
        // clamp still holds.
        if (lastIndex > list.size()-1) {
            lastIndex = list.size()-1;
        }
        // Sort data if requested.
        if (orderBy != null) {
            Comparator<DataEntry> comparator =
                    new Comparator<DataEntry>()
                    {
                        @Override
                        public int compare(DataEntry o1, DataEntry o2) {
                            int result = 0;
                            // An orderBy other than "name" or "desc" makes every pair compare
                            // equal, and because Collections.sort is stable the original order is
                            // kept.
                            if (orderBy.equals(NAME_ATTR))
                                result = collator.compare(o1.name, o2.name);
                            else
                                if (orderBy.equals(DESC_ATTR))
                                    result = collator.compare(o1.description, o2.description);
                            // Descending order comes from negating the collator result; ascending
                            // is non-null here because it is set whenever orderBy is.
                            return result * (ascending.booleanValue() ? 1 : -1);
                        }
                    };
                    Collections.sort(list, comparator);
        }
        // Select entries requested.
        List<DataEntry> subList = pageEntries(list, firstIndex, lastIndex);
        JSONObject jsonObject = null;
        for (DataEntry dataEntry : subList) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put(NAME_ATTR, dataEntry.name);

                // Use translatable string if user group name is 'Administrator'
                if (dataEntry.name.equalsIgnoreCase("Administrator")) //$NON-NLS-1$
                    jsonObject.put(LABEL_ADMIN_DESCRIPTION, I18N_ADMIN_DESC);
                else
                    jsonObject.put(DESC_ATTR, dataEntry.description);

                jsonObject.put("pid", dataEntry.pid);
                jsonEntries.add(jsonObject);
            } catch (JSONException e) {
                // A JSONException drops only that one entry. The loop goes on, but the whole reply
                // is marked unsuccessful.
                success = false;
            }
        }

        ajaxResponse.addPayload("entries", jsonEntries);
        // total counts every group, not just the current page, so the client can work out how many
        // pages there are.
        ajaxResponse.addPayload("total",Integer.valueOf(list.size()));
        ajaxResponse.setSuccess(success);

    }

    /**
     * Check to see if group name already exists
     */
    private boolean isDuplicated(String groupName)
    {
        // Linear scan over all groups using case-sensitive equals, so "Admins" and "admins" do not
        // count as duplicates.
        Iterable<UserGroupBean> groups = UserGroupBean.getGroups();
        for (UserGroupBean currUsergrp : groups) {
            if (currUsergrp.getName().equals(groupName)){
                return true;
            }
        }
        return false;
    }


    /**
     * Update an existing user group.
     *
     * @param ajaxResponse the response object collecting the json payload
     */
    public void _putUserGrps(AjaxResponse ajaxResponse)
    {
        boolean success = true;
        String groupName;
        IWebContext ctx = getWebContext();
        String pid = getHttpParameter(PARAM_USER_GRP_ID);
        try {
            UserGroupBean bean = UserGroupBean.getGroupByPid(pid);
            // The name before this request's change is saved so that a rename can be detected
            // below.
            groupName = bean.getName();
            UserGroup group = bean.getWrapped();
            // The wrapped group is changed in place before the checks run; if a check fails,
            // bean.update is not called.
            group.setName(getHttpParameter(NAME_ATTR));
            group.setDescription(getHttpParameter("desc"));
            // valueOf rejects an unknown or missing name by throwing, which the catch below
            // reports as an update error. Exactly one authority level is stored, replacing the
            // previous set.
            AuthorityLevel authLevel = AuthorityLevel.valueOf(getHttpParameter("authority"));
            EnumSet<AuthorityLevel> enumSet = EnumSet.of(authLevel);
            group.setAuthorityLevels(enumSet);

            // The scope set pids arrive comma-separated: "3,7" becomes ["3","7"], and a missing
            // parameter gives an empty list.
            String[] scopesets = getHttpParameter(SCOPESETS_ATTR) != null
                    ? getHttpParameter(SCOPESETS_ATTR).split(",")
                            : new String[0];
                    group.setScopeSetPids(Arrays.asList(scopesets));

                    // check to see whether or not the name that is submitted has changed
                    // if so then check for duplicate
                    String submittedGroupName = bean.getName();
                    // The duplicate check runs only when the name differs from the one saved
                    // before the edit, so saving a group under its own name passes.
                    if (!groupName.equals(submittedGroupName) && isDuplicated(submittedGroupName))
                    {
                        success = false;
                        logger.error("User is duplicated " + submittedGroupName);
                        ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
                    }

                    // check to see if the administrator group 
                    // loses its administrator authority level
                    if (success && "10".equals(pid)) {
                        EnumSet<AuthorityLevel> set = bean.getWrapped().getAuthorityLevels();
                        if (!set.contains(AuthorityLevel.ADMINISTRATOR)) {
                            success = false;
                            logger.error("Admin cannot lose admin capability");
                            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED));
                        }
                    }
                    if (success){
                        // The group is stored first, then audited, then reported to the user with
                        // its name.
                        bean.update();
                        AuditLog.instance().log(0, "labelAuditUsergrpUpdated",
                                bean.getName(),
                                getUserName());
                        ajaxResponse.info(ctx.bind(I18N_UPDATED,bean.getName()));
                    }

        } catch (Throwable t) {
            logger.error( NLS.bind(Messages.usergrp_error, pid), t);
            success = false;
            ajaxResponse.error(ctx.bind(I18N_NOT_UPDATED,t));
        }
        ajaxResponse.setSuccess(success);
    }


    /**
     * Create a new user group.
     *
     * @param ajaxResponse the response object collecting the json payload
     */
    public void _postUserGrps(AjaxResponse ajaxResponse)
    {
        boolean success = true;
        IWebContext ctx = getWebContext();
        try {
            // Builds a new group from the same request parameters that _putUserGrps applies to an
            // existing group.
            UserGroup group = new UserGroup();
            group.setName(getHttpParameter(NAME_ATTR));
            group.setDescription(getHttpParameter(DESC_ATTR));
            AuthorityLevel authLevel = AuthorityLevel.valueOf(getHttpParameter(AUTHORITY_ATTR));
            EnumSet<AuthorityLevel> enumSet = EnumSet.of(authLevel);
            group.setAuthorityLevels(enumSet);

            String[] scopesets = getHttpParameter(SCOPESETS_ATTR) != null
                    ? getHttpParameter(SCOPESETS_ATTR).split(",")
                            : new String[0];
                    group.setScopeSetPids(Arrays.asList(scopesets));

                    // The name is checked before addGroup, so nothing is stored when it is already
                    // taken.
                    if (isDuplicated(group.getName()))
                    {
                        success = false;
                        logger.error("Group is duplicated name : " + group.getName());
                        ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
                    }

                    if (success) {
                        // addGroup returns the bean whose name is then audited and shown in the
                        // info message.
                        UserGroupBean bean = UserGroupBean.addGroup(group);
                        AuditLog.instance().log(0, "labelAuditUsergrpCreated",
                                bean.getName(),
                                getUserName());
                        ajaxResponse.info(ctx.bind(I18N_CREATED, bean.getName()));
                    }
        } catch (Throwable e) {
            success = false;
            logger.error(Messages.unexpected_error,e);
            ajaxResponse.error(ctx.bind(I18N_NOT_CREATED, e));
        }
        ajaxResponse.setSuccess(success);
    }

    /**
     * Process getUserGrp: returns the group properties in "object"
     * and its scope set pids in "scopesets".
     *
     * @param ajaxResponse the response object collecting the json payload
     */
    public void _getUserGrp(AjaxResponse ajaxResponse)
    {
        boolean success = true;
        IWebContext ctx = getWebContext();
        String pid = ctx.getEntityId();
        try {

            UserGroupBean bean = UserGroupBean.getGroupByPid(pid);
            UserGroup group = bean.getWrapped();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("pid", pid);
            jsonObj.put(NAME_ATTR, group.getName());
            jsonObj.put(DESC_ATTR, group.getDescription());
            // The EnumSet text looks like "[ADMINISTRATOR]"; cutting off the first and last
            // character leaves "ADMINISTRATOR", or "A, B" when there are several levels.
            jsonObj.put(AUTHORITY_ATTR, group.getAuthorityLevels().toString().substring(1, group.getAuthorityLevels().toString().length()-1));
            List<String> pids = group.getScopeSetPids();
            JSONArray scopesets = new JSONArray();
            JSONObject scopeset = new JSONObject();
            // Each scope set pid becomes an object of the form {"pid": ...}, and an empty list
            // gives an empty array.
            if (!pids.isEmpty()) {
                for (String pid2 : pids) {
                    scopeset = new JSONObject();
                    scopeset.put("pid", pid2);
                    scopesets.add(scopeset);
                }
            }
            ajaxResponse.addPayload(OBJECT_ATTR, jsonObj);  
            ajaxResponse.addPayload(SCOPESETS_ATTR, scopesets);
        } catch (Throwable t) {
            success = false;
            logger.error( NLS.bind(Messages.usergrp_error,pid), t);
            ajaxResponse.error(ctx.bind(I18N_NOT_ACQUIRED, t));
        }
        ajaxResponse.setSuccess(success);
    }


    /**
     * Process a request for details describing a particular user group.
     *
     * @param ajaxResponse
     *            the response object used to collect json payload to return to the client.
     */
    public void _getInfo(AjaxResponse ajaxResponse)
    {
        boolean success = true;
        IWebContext ctx = getWebContext();
        String id = ctx.getEntityId();

        try {
            UserGroupBean userGroup = UserGroupBean.getGroupByPid(id);

            // Any failure, whether in the lookup or in toJSON, only clears success. Unlike the
            // other handlers, no error message is added here.
            ajaxResponse.addPayload(OBJECT_ATTR, toJSON(userGroup));
        } catch (Throwable t) {
            logger.error( NLS.bind(Messages.usergrp_error,""), t);
            success = false;
        }

        ajaxResponse.setSuccess(success);
    }


    /**
     * Builds the read-only detail view: name, description and authority level name, then scope set
     * labels, then member names. Failures in the scope set block are swallowed, while a failure in
     * the member lookup or the outer puts reaches the caller.
     */
    private JSONObject toJSON(UserGroupBean userGroup) throws Exception
    {
        IWebContext ctx = getWebContext();

        // ----------------------------------------
        // Write out the user group properties
        // ----------------------------------------

        JSONObject userGroupBeanJson = new JSONObject();
        userGroupBeanJson.put(NAME_ATTR, userGroup.getName());
        userGroupBeanJson.put("description", userGroup.getDescription());
        userGroupBeanJson.put("authLevel", userGroup.getAuthorityLevelName());

        JSONObject jsonScopeset = null;

        // ----------------------------------------
        // Write out the user group scope restrictions
        // If there are no scope restrictions, then display a 
        // string resource telling the user that there are no scope restrictions
        // ----------------------------------------

        try {
            JSONArray jsonScopesets = new JSONArray();
            // get scopesets by group pid
            UserGroupBean bean = UserGroupBean.getGroupByPid(userGroup.getPid());
            UserGroup group = bean.getWrapped();
            List<String> pids = group.getScopeSetPids();
            if (!pids.isEmpty()) {
                // get the scopesets labels from the ids
                ScopesetOptions opts = ScopesetOptions.getScopesetsAsOptions();
                opts.setSelectedValues(pids);
                Iterable<String> scopesets = opts.getSelectedLabels();

                // iterate over the scope sets and add to jsonscopesets
                // populate array with names of scopesets
                Iterator<String> scopesetIterator = scopesets.iterator();
                while (scopesetIterator.hasNext()) {
                    // A label whose JSON entry fails is skipped, and the remaining labels are
                    // still added.
                    try {
                        String scopeset = scopesetIterator.next();
                        jsonScopeset = new JSONObject();
                        jsonScopeset.put("scopeset", scopeset); //$NON-NLS-1$ 
                        jsonScopesets.add(jsonScopeset);
                    } catch (JSONException e) {
                        // Ignore
                    }
                }
                userGroupBeanJson.put(SCOPESETS_ATTR, jsonScopesets); //$NON-NLS-1$
            } else {
                // A group with no scope sets gets a single entry holding the localized "no
                // restrictions" text, so the client always has something to show.
                jsonScopeset = new JSONObject();
                jsonScopeset.put("scopeset", ctx.bind(I18N_SCOPESET_NO_RESTRICTIONS));
                jsonScopesets.add(jsonScopeset);
                userGroupBeanJson.put(SCOPESETS_ATTR, jsonScopesets);
            }

        } catch (Throwable t) {
            // ignore exceptions; the scope restrictions are then left out
        }

        // ----------------------------------------
        // Write out the user group members
        // ----------------------------------------

        // get the list of members associated with user group
        Iterable<UserAccountBean> userGroupAccts = UserAccountBean.getAccountsByGroupPid(userGroup.getPid());
        JSONArray jsonUserGroupAccts = new JSONArray();
        JSONObject jsonUserGroupAcct = null;
        // A null result leaves the members array empty, but the key is still written.
        if (userGroupAccts != null)
        {
            // iterate over the users that are part of the group
            Iterator<UserAccountBean> accountIterator = userGroupAccts.iterator();
            while (accountIterator.hasNext())
            {
                try
                {
                    UserAccountBean userAccount = accountIterator.next();
                    jsonUserGroupAcct = new JSONObject();
                    jsonUserGroupAcct.put("member", userAccount.getName());
                    jsonUserGroupAccts.add(jsonUserGroupAcct);
                }
                catch (JSONException e)
                {
                    // Ignore
                }
            }
        }
        userGroupBeanJson.put("members", jsonUserGroupAccts);
        return userGroupBeanJson;
    }


    /**
     * Delete a user group. The Administrator group (pid "10") cannot be deleted.
     *
     * @param ajaxResponse the response object collecting the json payload
     */
    public void _deleteUserGrps(AjaxResponse ajaxResponse)
    {
        boolean success = true;
        IWebContext ctx = getWebContext();
        String pid = ctx.getEntityId();
        try {
            // This check runs before any lookup, so nothing is loaded or deleted for that pid.
            if ("10".equals(pid)) {
                success = false;
                ajaxResponse.error(ctx.bind(I18N_NOT_DELETED));
                logger.error("Administrator cannot be deleted");
            }
            if (success) {
                UserGroupBean group = UserGroupBean.getGroupByPid(pid);
                group.delete();
                // The name is read from the bean after delete, for the info message.
                ajaxResponse.info(ctx.bind(I18N_DELETED, group.getName()));
            }
        } catch (Throwable t) {
            success = false;
            logger.error(NLS.bind(Messages.usergrp_error, pid), t);
            ajaxResponse.error(ctx.bind(I18N_NOT_DELETED, t));
        }
        ajaxResponse.setSuccess(success);
    }
}
