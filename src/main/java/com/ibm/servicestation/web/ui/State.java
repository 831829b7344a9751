package com.ibm.servicestation.web.ui;

import com.ibm.servicestation.enable.IEnable;
import com.ibm.servicestation.enable.IEnableAdmin;
import com.ibm.servicestation.enable.IEnableConstants;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * This component manages the state and lifecycle of the web application.
 */
public class State implements IEnableConstants {

    /** Copyright notice. */
    static final String COPYRIGHT = "Contoso Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Contoso Corp. 2011, 2022"; //$NON-NLS-1$

    /** The logger for this class. */
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** If <code>true</code>, this component is active. */
    private boolean alive;

    /** The injected admin service (may be <code>null</code>). */
    private static IEnableAdmin admin;

    /** The injected enable service (may be <code>null</code>). */
    private static IEnable enable;

    /**
     * Returns the debug indicator.
     *
     * @return <code>true</code> if full debugging is enabled, otherwise <code>false</code>
     */
    public static boolean isDebug() {
        // The enable service can be unbound at any time; with none bound, full debugging reads as
        // off.
        if (null != enable) {
            // Debug is on only when every bit of this mask is set in the current code, so a code
            // carrying only some of them reads as off.
            return isSet(enable.getCode(), 49152);
        }
        return false;
    }

    /**
     * Returns true if all of the enable bits in <code>mask</code> are set in
     * <code>code</code>.
     * @param code The enable code
     * @param mask The enable mask
     * @return <code>true</code> if all of the bits in <code>mask</code> are set in <code>code</code>.
     */
    private static boolean isSet(int code, int mask) {
        // Extra bits in code are ignored; e.g. code 6 with mask 4 gives true, but mask 5 gives
        // false because 6 & 5 is 4.
        return (code & mask) == mask;
    }

    /**
     * Returns <code>true</code> if running in embedded mode.
     *
     * @return <code>true</code> if running in embedded mode, otherwise <code>false</code>
     */
    public static boolean isEmbeddedMode() {
        // With no enable service bound this reports false, which makes isLinkedMode report true.
        if (null != enable) {
            return isSet(enable.getCode(), 16384);
        }
        return false;
    }


    /**
     * Inverse of {@link #isEmbeddedMode()}.
     *
     * @return <code>true</code> if running in linked mode, otherwise <code>false</code>
     */
    public static boolean isLinkedMode() {
        return !isEmbeddedMode();
    }

    /**
     * Forwards the request to the admin service, if one is bound; otherwise ignores
     * the request.
     *
     * @param enable the new state of full debug mode
     */
    public static void setDebug(boolean enable) {
        // Here enable is the boolean parameter, which hides the static service field of the same
        // name.
        if (null != admin) {
            admin.setDebug(enable);
        }
    }

    /**
     * Activates this component.
     * <p>
     * This method is called by the component management runtime when all dependencies of
     * this component have been satisfied.
     *
     * @param ctx The component context
     */
    @SuppressWarnings("static-method")
    protected void activate(ComponentContext ctx) {
        alive = true;
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_activate, this,
                               ctx.getProperties()));
        }
    }

    /**
     * Ensures that this component instance is active.
     *
     * @throws IllegalStateException if this service is no longer running.
     */
    private void checkAlive() {
        if (!alive) {
            throw new IllegalStateException(NLS.bind(Messages.no_service,
                                                     this));
        }
    }

    /**
     * Deactivates this component instance.
     * <p>
     * This method is called by the component management runtime when any of its
     * dependencies are removed.
     *
     * @param ctx The component context (not used)
     */
    @SuppressWarnings("static-method")
    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        }
        // Logging comes first, so toString still shows alive=true for the instance being
        // deactivated.
        alive = false;
    }

    /**
     * Injects the enable service.
     *
     * @param enable the enable service to inject.
     */
    protected void setEnable(IEnable enable) {
        // The qualified name is needed because the parameter hides the static field. The field is
        // shared by every instance, so the last bind applies to the whole class.
        State.enable = enable;
    }

    /**
     * Injects the enable admin service.
     *
     * @param admin the enable admin service to inject
     */
    protected void setEnableAdmin(IEnableAdmin admin) {
        State.admin = admin;
    }

    /**
     * Returns a string representation of this component, suitable for logging.
     *
     * @return a string representation of this component, suitable for logging
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("State ["); //$NON-NLS-1$
        builder.append("alive="); //$NON-NLS-1$
        builder.append(alive);
        builder.append(",debug="); //$NON-NLS-1$
        // isDebug reads the shared enable service, so this output can change for the same instance
        // as services are bound and unbound.
        builder.append(isDebug());
        builder.append("]"); //$NON-NLS-1$
        return builder.toString();
    }

    /**
     * Removes a previously injected enable service.
     *
     * @param enable the enable service to remove
     */
    protected void unsetEnable(@SuppressWarnings("unused") IEnable enable) {
        // The argument is not compared; any unbind clears the shared field.
        State.enable = null;
    }

    /**
     * Removes a previously injected enable admin service.
     *
     * @param admin the enable admin service to remove
     */
    protected void unsetEnableAdmin(@SuppressWarnings("unused") IEnableAdmin admin) {
        State.admin = null;
    }
}
