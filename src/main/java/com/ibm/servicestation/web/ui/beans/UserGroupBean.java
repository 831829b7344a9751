/*
 * Wraps a UserGroup for the web UI and routes group creation, lookup, update and delete through
 * the IUserAdmin OSGi service. Each static finder and instance method opens a ServiceTracker,
 * takes the service, makes its calls and closes the tracker in finally. It also turns groups into
 * form options and a group's authority levels into readable text. getGroups hands out one reused
 * bean through WrapperIterable, while the other finders create a bean for each group.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.forms.Option;
import com.ibm.servicestation.web.ui.forms.Options;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * A bean for interacting with the User Group interface.
 */
public class UserGroupBean implements IWrapper<UserGroup> {
    static final String COPYRIGHT = "Acme Confidential\n" + //
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
            "(C) Copyright Acme Systems 2011, 2022";

    /**
     * The returned bean wraps the same UserGroup object that was passed in.
     */
    public static UserGroupBean addGroup(UserGroup group) throws IOException {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            admin.addGroup(group);
        } finally {
            st.close();
        }
        return new UserGroupBean(group);
    }

    /**
     * A pid with no matching group yields null.
     */
    public static UserGroupBean getGroupByPid(String pid) throws Exception {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            UserGroup group = admin.getGroupByPid(pid);
            if (group == null)
                return null;
            return new UserGroupBean(group);
        } finally {
            st.close();
        }
    }

    public static Iterable<UserGroupBean> getGroups() {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            // The group collection is read while the service is held. The single template bean is
            // rewrapped for each element, so values must be read before advancing.
            return WrapperIterable.create(new UserGroupBean(), admin.getGroups());
        } finally {
            st.close();
        }
    }

    /**
     * Builds one option per group, pairing the group's name with its pid in service order. The
     * result is an empty Options when there are no groups.
     */
    public static Options getGroupsAsOptions() {
        Options opts = new Options();
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            for (UserGroup group : admin.getGroups()) {
                opts.addOption(new Option(group.getName(), group.getPid()));
            }
        } finally {
            st.close();
        }
        return opts;
    }

    /**
     * Group pids with no matching group are skipped. Returns an empty list when none resolve.
     */
    public static List<UserGroupBean> getGroupsByUserPid(String pid) throws Exception {
        List<UserGroupBean> groups = new ArrayList<UserGroupBean>();
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            UserAccount user = admin.getUserByPid(pid);
            // Each group pid on the user is resolved separately, so a stale pid costs one lookup
            // and is then skipped.
            for (String gid : user.getGroupPids()) {
                UserGroup group = admin.getGroupByPid(gid);
                if (group == null)
                    continue;
                groups.add(new UserGroupBean(group));
            }
        } finally {
            st.close();
        }
        return groups;
    }

    private UserGroup wrapped;

    /**
     * Wraps an empty UserGroup. This is the template instance that WrapperIterable rewraps while
     * iterating.
     */
    public UserGroupBean() {
        this(new UserGroup());
    }

    private UserGroupBean(UserGroup wrapped) {
        setWrapped(wrapped);
    }

    /**
     * Deletes whichever group is currently wrapped.
     */
    public void delete() {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            admin.deleteGroup(getWrapped());
        } finally {
            st.close();
        }
    }

    public String getDescription() {
        return wrapped.getDescription();
    }

    public String getName() {
        return wrapped.getName();
    }

    public String getPid() {
        return wrapped.getPid();
    }

    /**
     * Joins the label of each level in the set with ", " in the enum's declared order. A single
     * ADMINISTRATOR level gives "Administrator", two levels give both labels separated by ", ",
     * and an empty set gives "".
     */
    public String getAuthorityLevelName() {
        StringBuffer s = new StringBuffer();
        EnumSet<AuthorityLevel> levels = wrapped.getAuthorityLevels();
        int i = 0;
        for (AuthorityLevel level : levels) {
            // The counter is 0 only for the first level, so the separator goes between labels,
            // never before the first.
            if (i++ > 0) {
                s.append(", ");
            }
            s.append(getLabel(level));
        }
        return s.toString();
    }

    /**
     * Three levels have fixed English labels; any other constant shows its enum name.
     */
    private static String getLabel(AuthorityLevel level) {
        switch (level) {
        case ADMINISTRATOR:
            return "Administrator";
        case DISCOVERY:
            return "Discovery";
        case VISITOR:
            return "Visitor";
        default:
            return level.name();
        }
    }

    @Override
    public UserGroup getWrapped() {
        return wrapped;
    }

    @Override
    public void setWrapped(UserGroup wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Sends every field of the wrapped group to the service. Unlike UserAccountBean.update, it
     * takes no password and changes nothing first.
     */
    public void update() throws IOException {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            admin.updateGroup(getWrapped());
        } finally {
            st.close();
        }
    }
}
