/*
 * Wraps a UserAccount for the web UI and routes each create, lookup, update and delete through the
 * IUserAdmin OSGi service. Every static finder and instance operation opens its own
 * ServiceTracker, takes the service, makes its calls and closes the tracker in a finally block.
 * The beans from getAccounts come through WrapperIterable and share one reused instance, while the
 * other finders build a new bean for each account.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.PolicyException;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.web.ui.Activator;

import java.util.ArrayList;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * A bean for interacting with the User Account interface.
 */
public class UserAccountBean implements IWrapper<UserAccount> {
    static final String COPYRIGHT = "Acme Confidential\n" + //
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
            "(C) Copyright Acme Systems 2011, 2022";

    /**
     * The password is passed to the service with the account. The returned bean wraps the same
     * UserAccount object that was given in.
     */
    public static UserAccountBean addAccount(UserAccount user, String unencryptedPassword) throws PolicyException {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        // The tracker must be opened before getService can return the tracked service. Closing it
        // in finally releases the service even when the call throws.
        st.open();
        try {
            IUserAdmin admin = st.getService();
            admin.addUser(user, unencryptedPassword);
        } finally {
            st.close();
        }
        return new UserAccountBean(user);
    }

    /**
     * Returns null when the service finds no user for the pid, instead of throwing.
     */
    public static UserAccountBean getAccountByPid(String pid) throws Exception {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            UserAccount user = admin.getUserByPid(pid);
            if (user == null) {
                return null;
            }
            return new UserAccountBean(user);
        } finally {
            st.close();
        }
    }

    public static Iterable<UserAccountBean> getAccounts() {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            // The user collection is fetched before the tracker closes; iteration later only
            // rewraps its elements. A fresh template bean is supplied, and every element
            // overwrites it in turn, so callers must copy values before moving to the next
            // element.
            return WrapperIterable.create(new UserAccountBean(), admin.getUsers());
        } finally {
            st.close();
        }
    }

    /**
     * Member pids that resolve to no user are skipped.
     */
    public static List<UserAccountBean> getAccountsByGroupPid(String pid) throws Exception {
        List<UserAccountBean> users = null;
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            UserGroup group = admin.getGroupByPid(pid);
            for (String uid : group.getUserPids()) {
                UserAccount user = admin.getUserByPid(uid);
                if (user == null) {
                    continue;
                }
                // The list is created only for the first resolved user. A group with no resolvable
                // members therefore yields null, not an empty list.
                if (users == null) {
                    users = new ArrayList<UserAccountBean>();
                }
                users.add(new UserAccountBean(user));
            }
        } finally {
            st.close();
        }
        return users;
    }

    private UserAccount wrapped;

    /**
     * Wraps an empty UserAccount. This is the template passed to WrapperIterable, which replaces
     * the wrapped account on every iteration step.
     */
    public UserAccountBean() {
        this(new UserAccount());
    }

    private UserAccountBean(UserAccount wrapped) {
        setWrapped(wrapped);
    }

    /**
     * Deletes whichever account is wrapped at the time of the call.
     */
    public void delete() {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            admin.deleteUser(getWrapped());
        } finally {
            st.close();
        }
    }

    /**
     * This and the following getters read the current wrapped account, so on a bean from
     * getAccounts they reflect the element last iterated.
     */
    public String getDescription() {
        return wrapped.getDescription();
    }

    public String getFullName() {
        return wrapped.getFullName();
    }

    public String getName() {
        return wrapped.getName();
    }

    public String getPid() {
        return wrapped.getPid();
    }

    public int getCurrentPasswordAge() {
        return wrapped.getCurrentPasswordAge();
    }

    @Override
    public UserAccount getWrapped() {
        return wrapped;
    }

    @Override
    public void setWrapped(UserAccount wrapped) {
        this.wrapped = wrapped;
    }

    public void update(String unencryptedPassword) throws PolicyException {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        ServiceTracker<IUserAdmin, IUserAdmin> st = new ServiceTracker(Activator.context, IUserAdmin.class.getName(), null);
        st.open();
        try {
            IUserAdmin admin = st.getService();
            // A null password sends only the account's other fields. Any other value also sets a
            // new password.
            if (unencryptedPassword == null) {
                admin.updateUser(getWrapped());
            } else {
                // The wrapped account's own option set is changed before the call, so the account
                // keeps USER_MUST_CHANGE_PASSWORD even if the update then fails.
                wrapped.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
                admin.updateUser(getWrapped(), unencryptedPassword, false, false, true);
            }
        } finally {
            st.close();
        }
    }
}
