/*
 * Manages user-defined devices through SlimDeviceBean: listing, showing, creating, editing,
 * updating and deleting them. Form fields are grouped per device type: getPrefix maps the type to
 * a letter and name joins it to the field key, so one form can hold field groups for several
 * types, and only the group for the chosen type is read or written. The two update methods copy in
 * opposite directions, device to form for editing and form to device for create and update, and
 * translate the fabric flag between its stored and displayed forms. Create and update also write
 * an audit entry naming the device and the user.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.slim.DeviceType;
import com.ibm.servicestation.slim.SlimDevice;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.web.IFormPart;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.SlimDeviceBean;
import com.ibm.servicestation.web.ui.forms.Form;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.osgi.util.NLS;

/**
 * Slim Devices controller
 * 
 * 
 */
public class SlimdevicesController extends FormController {

    private static final String						COPYRIGHT	= "Example Confidential\n"		
                                                    +    	"Service Station Version 1 Release 1\n" 	
    														+ "(C) Copyright Example Corp. 2011";

    // Logger
    private static Log logger = Log.getLog(SlimdevicesController.class);

    // Attribute keys
    private static final String DEVICE_ATTR         = "theDevice";
    private static final String DEVICE_TYPE         = "deviceType";
    private static final String DEVICES_ATTR        = "devices";
    private static final String PASSWORD            = "password";
    private static final String USERNAME            = "username";
    private static final String HOSTNAME            = "hostname";
    private static final String KEY                 = "key";
    private static final String FABRIC_NAME         = "fabricName";
    private static final String FABRIC_FLAG         = "fabricFlag";
    private static final String CONTROL_GROUP       = "controlGroup";
    private static final String SERIAL_NUMBER       = "serialNumber";
    private static final String MODEL               = "model";
    private static final String MAIN                = "main";
    private static final String SUB                 = "sub";

    // Internationalized properties
    private static final String I18N_DEVICE_CREATED 		= "labelSlimDeviceCreated";
    private static final String I18N_DEVICE_DELETED 		= "labelSlimDeviceDeleted";
    private static final String I18N_DEVICE_NOT_ACQUIRED 	= "labelSlimDeviceNotAcquired";
    private static final String I18N_DEVICE_NOT_CREATED 	= "labelSlimDeviceNotCreated";
    private static final String I18N_DEVICE_NOT_DELETED 	= "labelSlimDeviceNotDeleted";
    private static final String I18N_DEVICE_NOT_FOUND 		= "labelSlimDeviceNotFound";
    private static final String I18N_DEVICE_NOT_UPDATED 	= "labelSlimDeviceNotUpdated";
    private static final String I18N_DEVICE_UPDATED 		= "labelSlimDeviceUpdated";
    private static final String I18N_DEVICES_NOT_ACQUIRED 	= "labelSlimDevicesNotAcquired";

    private static final String FORM_FILENAME = "/data/SlimdeviceForm.xml";

    /**
     * Create a prefix for field name prefix based on the device type
     * 
     * @param type
     *            Device type
     * @return prefix
     */
    private static String getPrefix(DeviceType type) {
        // DS4000 has no prefix, so only device type and host name are exchanged for it, and any
        // type not listed shares prefix "B". For example BROCADE gives "D", so its user name field
        // is "D_username".
        switch (type) {
        case DS4000:
            return null;
        case SVC:
            return "C"; //$NON-NLS-1$
        case BROCADE:
            return "D"; //$NON-NLS-1$
        case CISCO:
            return "E"; //$NON-NLS-1$
        case DS8000:
            return "A"; //$NON-NLS-1$
        default:
            return "B"; //$NON-NLS-1$
        }
    }

    /**
     * Create a field name by prefixing the given field name with the prefix
     * 
     * @param prefix
     * @param name
     * @return name
     */
    private static String name(String prefix, String name) {
        // Called only with a non-null prefix; DS8000's "A" with SERIAL_NUMBER yields
        // "A_serialNumber".
        return prefix + "_" + name; //$NON-NLS-1$
    }

    /**
     * Update form with data from the given device
     * 
     * @param form
     *            Form
     * @param device
     *            Device
     */
    private static void update(Form form, SlimDevice device) {        
        // Fills the form from a device for editing; neither the password nor the certificate is
        // copied into the form.
        DeviceType type = device.getDeviceType();
        form.setValue(DEVICE_TYPE, type.name());
        form.setValue(HOSTNAME, device.getIpAddress());
        String prefix = getPrefix(type);
        if (prefix != null) {
            form.setValue(name(prefix, USERNAME), device.getUserName());
            form.setValue(name(prefix, CONTROL_GROUP), device.getControlGroup());
            form.setValue(name(prefix, SERIAL_NUMBER), device.getSerialNumber());
            form.setValue(name(prefix, MODEL), device.getModel());
            String fn = device.getFabricName();
            String ff = device.getFabricFlag();
            // Any stored flag other than "sub", including null, is shown as "main". The reverse
            // update stores the fabric name in that case, so a device saved with fabric "F1" and
            // flag "main" holds flag "F1" and is shown again as "main".
            if (!SUB.equals(ff)) {
                ff = MAIN;
            }
            form.setValue(name(prefix, FABRIC_NAME), fn);
            form.setValue(name(prefix, FABRIC_FLAG), ff);
        }
    }

    /**
     * Update device with data from the given form
     * 
     * @param ctx
     *            Web context
     * @param device
     *            Device
     * @param form
     *            Form
     * @throws IOException
     */
    private static void update(IWebContext ctx, SlimDevice device, Form form) throws IOException {
        // DeviceType.valueOf throws for a null or unknown type name, and the callers' catch blocks
        // report it as a failed create or update.
        DeviceType type = DeviceType.valueOf(form.getString(DEVICE_TYPE));
        String addr = form.getNonEmptyString(HOSTNAME);
        device.setDeviceType(type);
        device.setIpAddress(addr);
        String prefix = getPrefix(type);
        if (prefix != null) {
            device.setUserName(form.getNonEmptyString(name(prefix, USERNAME)));
            device.setPassword(form.getNonEmptyString(name(prefix, PASSWORD)));
            // Only the "C" group, which getPrefix gives to SVC, reads an uploaded key part; its
            // bytes are copied whole into memory and stored as the device certificate.
            if ("C".equals(prefix)) {
                IFormPart part = ctx.getPart(name(prefix, KEY));
                InputStream is = null;
                ByteArrayOutputStream os = null;
                try {
                    is = new BufferedInputStream(part.getInputStream());
                    os = new ByteArrayOutputStream();
                    FileHelper.copy(os, is);
                    device.setCertificate(os.toByteArray());
                }
                finally {
                    // Each stream is closed in its own try so an exception from one close neither
                    // skips the other close nor replaces an exception from the copy.
                    if (os != null) {
                        try {
                            os.close();
                        }
                        catch (Exception e) {
                            // ignore,
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (Exception e) {
                            // ignore,
                        }
                    }
                }
            }
            String cg = form.getNonEmptyString(name(prefix, CONTROL_GROUP));
            String sn = form.getNonEmptyString(name(prefix, SERIAL_NUMBER));
            String mn = form.getNonEmptyString(name(prefix, MODEL));
            device.setControlGroup(cg);
            device.setSerialNumber(sn);
            device.setModel(mn);
            String fn = form.getNonEmptyString(name(prefix, FABRIC_NAME));
            String ff = form.getNonEmptyString(name(prefix, FABRIC_FLAG));
            // A "main" flag is replaced by the fabric name, so a main-fabric device stores its own
            // fabric name as the flag; "sub" and any other value are stored unchanged.
            if (MAIN.equals(ff)) {
                ff = fn;
            }
            device.setFabricName(fn);
            device.setFabricFlag(ff);
        }
    }

    /**
     * Delete the device with the given PID
     * 
     * @param ctx
     */
    public void _delete(IWebContext ctx) {
        String pid = ctx.getEntityId();
        try {
            // Any failure, including a PID with no device behind it, is caught and shown with the
            // not-deleted message.
            SlimDeviceBean bean = SlimDeviceBean.getDeviceByPid(pid);
            bean.delete();
            ctx.flash().info(ctx.bind(I18N_DEVICE_DELETED, bean.getDisplayName()));
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.slimdevice_error, pid), t);
            handle(ctx, I18N_DEVICE_NOT_DELETED, t);
        }
        // Redirects back after both success and failure.
        ctx.redirect().back();
    }

    @Override
    public void _index(IWebContext ctx) {
        ctx.render().action("list");
        _list(ctx);
    }

    /**
     * List devices
     * 
     * @param ctx
     */
    public void _list(IWebContext ctx) {
        // wideContent is set before loading, so it is present even when loading the devices fails.
        ctx.setAttribute("wideContent", true); //$NON-NLS-1$
        try {
            ctx.setAttribute(DEVICES_ATTR, SlimDeviceBean.getDevices());
        } catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_DEVICES_NOT_ACQUIRED, t);
        }
    }

    /**
     * Show device with given PID
     * 
     * @param ctx
     */
    public void _show(IWebContext ctx) {
        String pid = ctx.getEntityId();
        try {
            SlimDeviceBean bean = SlimDeviceBean.getDeviceByPid(pid);
            if (bean != null) {
                ctx.setAttribute(DEVICE_ATTR, bean);
                return;
            }
            else {
                ctx.flash().error(ctx.bind(I18N_DEVICE_NOT_FOUND));
            }
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.slimdevice_error, pid), t);
            handle(ctx, I18N_DEVICE_NOT_ACQUIRED, t);
        }
        ctx.redirect().back();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.servicestation.web.ui.controllers.FormController#doCreate(com .ibm.servicestation.web.IWebContext,
     * com.ibm.servicestation.web.ui.forms.Form)
     */
    @Override
    protected boolean doCreate(IWebContext ctx, Form form) {
        try {
            SlimDeviceBean bean = new SlimDeviceBean();
            SlimDevice device = bean.getWrapped();
            update(ctx, device, form);
            // Devices created here are marked user-defined before their first save.
            device.setUserDefined(true);
            bean.save();
            AuditLog.instance().log(0, "netroute_created", bean.getDisplayName(), getUserName(ctx));
            ctx.flash().info(ctx.bind(I18N_DEVICE_CREATED, bean.getDisplayName()));
            // Returns true only after the save and the audit entry have succeeded; any exception
            // returns false with the not-created message.
            ctx.redirect().action("index");
            return true;
        }
        catch (Throwable t) {
            logger.error(Messages.unexpected_error, t);
            handle(ctx, I18N_DEVICE_NOT_CREATED, t);
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.servicestation.web.ui.controllers.FormController#doEdit(com .ibm.servicestation.web.IWebContext,
     * com.ibm.servicestation.web.ui.forms.Form)
     */
    @Override
    protected void doEdit(IWebContext ctx, Form form) {
        String pid = ctx.getEntityId();
        try {
            SlimDeviceBean bean = SlimDeviceBean.getDeviceByPid(pid);
            SlimDevice device = bean.getWrapped();
            // The form carries the device PID so the later submission refers to this device.
            form.setEntityId(pid);
            update(form, device);
            // Type, host name and the DS8000 serial number field are locked while editing; the
            // fields of the other type groups stay editable.
            form.setReadonly(DEVICE_TYPE, true);
            form.setReadonly(HOSTNAME, true);
            form.setReadonly(name(getPrefix(DeviceType.DS8000), SERIAL_NUMBER),true);
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.slimdevice_error, pid), t);
            handle(ctx, I18N_DEVICE_NOT_ACQUIRED, t);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.servicestation.web.ui.controllers.FormController#doUpdate(com .ibm.servicestation.web.IWebContext,
     * com.ibm.servicestation.web.ui.forms.Form)
     */
    @Override
    protected boolean doUpdate(IWebContext ctx, Form form) {
        String pid = ctx.getEntityId();
        try {
            SlimDeviceBean bean = SlimDeviceBean.getDeviceByPid(pid);
            SlimDevice device = bean.getWrapped();
            update(ctx, device, form);
            bean.save();
            AuditLog.instance().log(0, "netroute_updated", bean.getDisplayName(), getUserName(ctx));
            ctx.flash().info(ctx.bind(I18N_DEVICE_UPDATED, bean.getDisplayName()));
            ctx.redirect().action("index");
        }
        catch (Throwable t) {
            logger.error(NLS.bind(Messages.slimdevice_error, pid), t);
            handle(ctx, I18N_DEVICE_NOT_UPDATED, t);
        }
        // Both paths return false; a successful update is shown through the flash message and
        // index redirect set in the try.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.servicestation.web.ui.controllers.FormController#getFormFilename()
     */
    @Override
    protected String getFormFilename() {
        return FORM_FILENAME;
    }

}
