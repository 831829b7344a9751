/*
 * Exposes a SLIM device to the web UI. Most getters forward to the wrapped SlimDevice, while the
 * device-type and authentication labels are resolved through I18n message keys. Each operation
 * that needs the ISlimAdmin service (lookup by pid, listing, delete, save) creates its own
 * ServiceTracker on Activator.context. It opens the tracker, fetches the service and closes the
 * tracker in a finally block, so no tracker outlives the call. save chooses between adding and
 * updating by whether the device already has a pid.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.i18n.I18n;
import com.ibm.servicestation.slim.DeviceType;
import com.ibm.servicestation.slim.ISlimAdmin;
import com.ibm.servicestation.slim.SlimDevice;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Copyright;

import java.io.IOException;

import org.osgi.util.tracker.ServiceTracker;

public class SlimDeviceBean implements IWrapper<SlimDevice> {
    private static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    /**
     * Returns null when the admin service finds no device for the pid; otherwise wraps the found
     * device in a new bean.
     */
    public static SlimDeviceBean getDeviceByPid(String pid) throws Exception {
        ServiceTracker tracker = new ServiceTracker(Activator.context, ISlimAdmin.class.getName(), null);
        tracker.open();
        try {
            ISlimAdmin admin = (ISlimAdmin) tracker.getService();
            assert (admin!= null);
            SlimDevice device = admin.getDeviceByPid(pid);
            if (device == null)
                return null;
            return new SlimDeviceBean(device);
        } finally {
            tracker.close();
        }
    }

    public static Iterable<SlimDeviceBean> getDevices() {
        ServiceTracker tracker = new ServiceTracker(Activator.context, ISlimAdmin.class.getName(), null);
        tracker.open();
        try {
            ISlimAdmin admin = (ISlimAdmin) tracker.getService();
            assert (admin!= null);
            // The device collection is fetched while the tracker is open and handed to create with
            // a blank bean; the tracker is closed before the iterable is returned.
            return WrapperIterable.create(new SlimDeviceBean(), admin.getDevices());
        } finally {
            tracker.close();
        }
    }

    private SlimDevice wrapped;

    /**
     * Wraps a new SlimDevice; getDevices passes one such bean to WrapperIterable.create.
     */
    public SlimDeviceBean()
    {
        this(new SlimDevice());
    }

    public SlimDeviceBean(SlimDevice wrapped)
    {
        setWrapped(wrapped);
    }

    /**
     * Removes the wrapped device through the admin service, using a tracker opened and closed just
     * for this call.
     */
    public void delete()
    {
        ServiceTracker tracker = new ServiceTracker(Activator.context, ISlimAdmin.class.getName(), null);
        tracker.open();
        try {
            ISlimAdmin admin = (ISlimAdmin) tracker.getService();
            admin.deleteDevice(getWrapped());
        } finally {
            tracker.close();
        }
    }

    public DeviceType getDeviceType() {
        return wrapped.getDeviceType();
    }

    public String getDeviceTypeLabel() {
        return getDeviceTypeLabel(getDeviceType());
    }

    /**
     * Maps a device type to its message key and resolves it with I18n.bind. A null type, or a type
     * with no case in the switch, leaves the key null, and that null is what reaches bind.
     * Example: XIV selects labelSlimDeviceXiv.
     */
    public static String getDeviceTypeLabel(DeviceType type) {
        String key = null;
        if (type != null) {
            switch (type) {
                case BROCADE:
                    key = BROCADE_SAN_SWITCH_KEY;
                    break;
                case CISCO:
                    key = CISCO_SAN_SWITCH_KEY;
                    break;
                case DS4000:
                    key = DS4000_KEY;
                    break;
                case DS8000:
                    key = DS8000_KEY;
                    break;
                case NETAPP:
                    key = NETAPP_KEY;
                    break;
                case SVC:
                    key = SVC_KEY;
                    break;
                case XIV:
                    key = XIV_KEY;
                    break;
            }
        }
        return I18n.bind(key);
    }

    /**
     * Return the key file name.
     *
     * <p>For devices that use key-based authentication, this value is the
     * relative path to the private key file that is used for authentication.
     * It is kept in the device's password field.
     *
     * @return Key file relative path
     */
    public String getKeyFileName() {
        return wrapped.getPassword();
    }

    /**
     * Only SVC devices authenticate with a key file, whose path getKeyFileName returns.
     */
    public boolean isKeyBasedAuth() {
        DeviceType type = getDeviceType();
        return type == DeviceType.SVC;
    }

    /**
     * Password auth is the default. It is true for every type except SVC and DS4000, and also for
     * a null type. Example: CISCO gives true, DS4000 gives false.
     */
    public boolean isPasswordBasedAuth() {
        DeviceType type = getDeviceType();
        return (isKeyBasedAuth() || (type == DeviceType.DS4000)) ? false : true;
    }

    public String getDisplayName() {
        return wrapped.getIpAddress();
    }

    public String getDescription() {
        return wrapped.getDescription();
    }

    public String getIpAddress() {
        return wrapped.getIpAddress();
    }

    public String getFabricFlag() {
        return wrapped.getFabricFlag();
    }

    public String getFabricName() {
        return wrapped.getFabricName();
    }

    public String getModel() {
        return wrapped.getModel();
    }

    public String getControlGroup() {
        return wrapped.getControlGroup();
    }

    /**
     * Key auth is tested first, then password. Only DS4000 reaches the none label, since every
     * other type, including null, is key-based or password-based.
     */
    public String getAuthTypeLabel() {
        if (isKeyBasedAuth()) {
            return I18n.bind(PKI_AUTH_KEY);
        } else if (isPasswordBasedAuth()) {
            return I18n.bind(PASSWORD_AUTH_KEY);
        } else {
            return I18n.bind(NONE_AUTH_KEY);
        }
    }

    public String getSerialNumber() {
        return wrapped.getSerialNumber();
    }

    /**
     * Formats the wrapped last-modified value with the shared compact date-time format.
     */
    public String getLastModified() {
        return DateTimeFormat.Compact.format(wrapped.getLastModified());
    }

    public String getPid() {
        return wrapped.getPid();
    }

    public String getUserName() {
        return wrapped.getUserName();
    }

    public SlimDevice getWrapped() {
        return wrapped;
    }

    public boolean isUserDefined() {
        return wrapped.isUserDefined();
    }

    /**
     * Deleting and editing are both allowed only for user-defined devices.
     */
    public boolean isAllowDelete() {
        return isUserDefined();
    }

    public boolean isAllowEdit() {
        return isUserDefined();
    }

    /**
     * Adds the device when it has no pid yet and otherwise updates it. Returns true whenever the
     * admin call completes; an exception from the service propagates after the tracker is closed.
     */
    public boolean save() throws IOException {
        ServiceTracker tracker = new ServiceTracker(Activator.context, ISlimAdmin.class.getName(), null);
        tracker.open();
        try {
            ISlimAdmin admin = (ISlimAdmin) tracker.getService();
            assert (admin!= null);
            if (getPid() == null)
            {
                admin.addDevice(getWrapped());
            }
            else
            {
                admin.updateDevice(getWrapped());
            }
            return true;
        } finally {
            tracker.close();
        }
    }

    public void setWrapped(SlimDevice wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Message keys that getDeviceTypeLabel passes to I18n.bind, one per device type.
     */
    private static final String DS8000_KEY =            "labelSlimDeviceDs8000";
    private static final String DS4000_KEY =            "labelSlimDeviceDs4000";
    private static final String SVC_KEY =               "labelSlimDeviceSvc";
    private static final String NETAPP_KEY =            "labelSlimDeviceNetApp";
    private static final String XIV_KEY =               "labelSlimDeviceXiv";
    private static final String BROCADE_SAN_SWITCH_KEY ="labelSlimDeviceBrocade";
    private static final String CISCO_SAN_SWITCH_KEY =  "labelSlimDeviceCisco";

    /**
     * Message keys for the three labels chosen by getAuthTypeLabel.
     */
    private static final String PASSWORD_AUTH_KEY =     "labelSlimDeviceAuthPassword";
    private static final String PKI_AUTH_KEY =          "labelSlimDeviceAuthPKI";
    private static final String NONE_AUTH_KEY =         "labelSlimDeviceAuthNone";
}
