package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.PolicyException;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.Statistic;
import com.ibm.servicestation.web.IFormPart;
import com.ibm.servicestation.web.IWebConstants;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.State;
import com.ibm.servicestation.web.ui.beans.BreadCrumbBean;
import com.ibm.servicestation.web.ui.beans.ExtendedFlashBean;
import com.ibm.servicestation.web.ui.beans.LicenseSettingsBean;
import com.ibm.servicestation.web.ui.beans.SecurityBean;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.security.Principal;
import java.util.Calendar;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletResponse;

/**
 * The abstract base class for controllers.
 */
public abstract class AbstractController implements IWebConstants {
	static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Getting the name of the user currently logged in.
	 * 
	 * @param ctx
	 * @return Name of the user - or null if not authenticated
	 */
	public static String getUserName(IWebContext ctx) {
		Principal p = ctx.getUserPrincipal();
		if (p == null) {
			// There is no authenticated user
			return null;
		}
		return p.getName();
	}

	/**
	 * Test if string is null or empty
	 * 
	 * @param value
	 * @return true if is null or empty
	 */
	public static boolean isEmpty(String value) {
		// Whitespace-only strings count as empty, so "  " returns true.
		return (value == null || "".equals(value.trim())); //$NON-NLS-1$
	}

	/**
	 * Test if string is null or has zero length
	 * 
	 * @param values
	 * @return true if is null or empty
	 */
	public static boolean isEmpty(String[] values) {
		// Only a null or zero-length array counts as empty; an array holding only null or blank
		// elements does not.
		return (values == null || values.length == 0);
	}

	/**
	 * One trail entry per controller/action/entity triple; it records when the page was first and
	 * last hit and the spacing between hits.
	 */
	private static class RequestCrumb {
		
		private final String action, controller, entityId;
		private Calendar firstVisited, lastVisited;
		private Statistic stat = new Statistic();
		
		public RequestCrumb(String controller, String action, String entityId) {
			super();
			this.controller = controller;
			this.action = action;
			this.entityId = entityId;
		}

		/**
		 * Equality and the hash use only controller, action and entityId, so two crumbs for the
		 * same page match whatever their visit times or statistics.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj instanceof RequestCrumb == false)
				return false;
			RequestCrumb other = (RequestCrumb) obj;
			if (action == null) {
				if (other.action != null)
					return false;
			} else if (!action.equals(other.action))
				return false;
			if (controller == null) {
				if (other.controller != null)
					return false;
			} else if (!controller.equals(other.controller))
				return false;
			if (entityId == null) {
				if (other.entityId != null)
					return false;
			} else if (!entityId.equals(other.entityId))
				return false;
			return true;
		}
		
		/**
		 * Span from the first to the last visit; if either is unset, a default-constructed
		 * Duration is returned.
		 */
		public Duration getDuration() {
			if (firstVisited != null && lastVisited != null)
				return new Duration(lastVisited, firstVisited);
			return new Duration();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((action == null) ? 0 : action.hashCode());
			result = prime * result + ((controller == null) ? 0 : controller.hashCode());
			result = prime * result + ((entityId == null) ? 0 : entityId.hashCode());
			return result;
		}

		/**
		 * After clearing, the next visited() call starts a new span and new statistics.
		 */
		public void clear() {
			// Cleanup
			this.firstVisited = null;
			this.lastVisited = null;
			this.stat.clear();
		}

		/**
		 * The first visit of a span resets the statistics; each later visit adds the seconds since
		 * the previous one as a sample. Visits at 0s, 10s and 25s give samples 10 and 15.
		 */
		public void visited(Calendar now) {
			if (this.firstVisited == null) {
				this.firstVisited = now;
				this.stat.clear();
			}
			if (this.lastVisited != null) {
				// Update statistics
				final Duration d = new Duration(now, this.lastVisited);
				final double interval = d.getSeconds();
				stat.addSample(interval);
			}
			// Note, that visit was here
			this.lastVisited = now;
		}
		
		public String toString() {
			return String.format("RequestCrumb [action=%s, controller=%s, entityId=%s, firstVisited=%tT, lastVisited=%tT, duration=%s stat=%s]", action, controller, entityId, firstVisited, lastVisited, getDuration(), stat); //$NON-NLS-1$
		}
	}
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	public static final Duration RESTART_DELAY = new Duration(0, 0, 0, 30);
	public static final String SESSION_TIMEOUT_DISABLED = "SESSION_TIMEOUT_DISABLED"; //$NON-NLS-1$
	
	private static final String ACTION_TRAIL_ATTR = "web.ui.actionTrail"; //$NON-NLS-1$
	public static final String PAGINATOR_ATTR = "paginator"; //$NON-NLS-1$
	public static final String START_POS_PROP = "spos"; //$NON-NLS-1$
	public static final String PAGE_SIZE_PROP = "pgsz"; //$NON-NLS-1$
	public static final String PASSWORD_CHANGE_REQUIRED_ATTR = "password_change_required"; //$NON-NLS-1$
	public static final String I18N_ACCESS_DENIED = "labelAccessDenied"; //$NON-NLS-1$
	private static final String I18N_PASSWORD_CHANGE_REQUIRED = "labelPasswordChangeRequired"; //$NON-NLS-1$
	public static final String COUNTRY_ATTR = "country"; //$NON-NLS-1$
	public static final String CSV_SEP = ","; //$NON-NLS-1$
	public static final String DEBUG_ATTR = "DEBUG"; //$NON-NLS-1$
	public static final String EXTENDED_FLASH_ATTR = "extendedFlash"; //$NON-NLS-1$
	public static final String EXTERNAL_LINK_MODE_ATTR = "externalLinkMode"; //$NON-NLS-1$
	public static final String DEVELOPMENT_LEFT_NAV_ENABLED = "enableDevMenu"; //$NON-NLS-1$
	public static final String WIDE_CONTENT_ATTR = "wideContent";  //$NON-NLS-1$
	
	private static final int ONE_MIN = 60; // in seconds
	/**
	 * The number of seconds that the application server allows before dropping
	 * sessions due to inactivity.
	 */
	public static final int INACTIVE_INTERVAL = ONE_MIN * 20; // in seconds
	
	/**
	 * Seconds added to the session timeout to get the refresh delay, e.g. 1200 + 30 = 1230.
	 */
	private static final int INACTIVE_INTERVAL_OFFSET = 30;

	/**
	 * Default delay between AUI refresh requests.
	 */
	public static final String REFRESH_DELAY_ATTR = "refreshDelay"; //$NON-NLS-1$
	
	/**
	 * The number of seconds that the application allows before requests from an UI
	 * are rejected based on the length of time since the last access.
	 */
	public static final String REMAINING_INACTIVITY_TIME_ALLOWED_ATTR = "remainingInactivityTimeAllowed"; //$NON-NLS-1$
	
	/**
	 * Number of seconds between AUI refresh requests - overriding the default delay.
	 */
	public static final String REFRESH_DELAY_OVERRIDE_ATTR = "refreshDelayOverride"; //$NON-NLS-1$

	/**
	 * Controller names
	 */
	public static final String SCOPE_SETS_CONTROLLER = "scopesets"; //$NON-NLS-1$
	public static final String SCOPES_CONTROLLER = "scopes"; //$NON-NLS-1$
	public static final String NETWORK_CONTROLLER = "network"; //$NON-NLS-1$
	public static final String ADMIN_CONTROLLER = "admin"; //$NON-NLS-1$
	public static final String PASSWORD_CONTROLLER = "password"; //$NON-NLS-1$
	public static final String INVENTORY_SETTINGS_CONTROLLER = "inventorysettings"; //$NON-NLS-1$
	public static final String SCHEDULED_RESTART_CONTROLLER = "schedrestart"; //$NON-NLS-1$
	public static final String LICENSE_CONTROLLER = "license"; //$NON-NLS-1$
	public static final String DBTOOLS_CONTROLLER = "dbtools"; //$NON-NLS-1$
	public static final String SETUP_WIZARD_CONTROLLER = "setupwizard"; //$NON-NLS-1$
	public static final String V2_CONTROLLER = "v2"; //$NON-NLS-1$

	protected BreadCrumbBean<RequestCrumb> actionTrail = null;
	protected boolean isDojo = false;
	
	/**
	 * Constructor
	 */
	public AbstractController() {
		super();
	}
	
	/**
	 * Cancel action. This action redirects to the page prior to the current
	 * one.
	 */
	public void _cancel(IWebContext ctx) {
		// If the previous page was an index action, cancelling goes to the main controller;
		// otherwise it goes to this controller's index.
		RequestCrumb referer = this.actionTrail.getReferer();
		if ("index".equals(referer.action)) { //$NON-NLS-1$
			ctx.redirect().controller("main"); //$NON-NLS-1$
		} else {
			ctx.redirect().action("index"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Perform common pre-processing:
	 * 
	 * <ul>
	 * <li>Store locale information in the user context</li>
	 * <li>Store authorization information in the user context</li>
	 * <li>Store the current page as a referer page</li>
	 * <li>Force redirect to the password change page as required</li>
	 * </ul>
	 * 
	 * @param ctx
	 * @return true if user shall be redirected
	 */
	public boolean _prepare(IWebContext ctx) {
		// One instant is taken up front so all timing in this request uses the same time.
		final Calendar now = Calendar.getInstance();

		// Collect locale information
		RequestCrumb crumb = null;
		UserContext.setLocale(ctx.getLocale());
		UserContext.setAuthorization((IAuthorization) ctx.getSessionAttribute("userAuthorization")); //$NON-NLS-1$
		// Collect action trail
		this.actionTrail = (BreadCrumbBean<RequestCrumb>) ctx.getSessionAttribute(ACTION_TRAIL_ATTR);
		if (this.actionTrail == null) {
			this.actionTrail = new BreadCrumbBean<RequestCrumb>();
			ctx.setSessionAttribute(ACTION_TRAIL_ATTR, this.actionTrail);
		}
		// navigation bar reset count only when last real action called
		if (!(ctx.getRequestURI().contains("/main/ajaxHeartbeat")) || this.actionTrail.size() <= 0) { //$NON-NLS-1$
			crumb = this.actionTrail.addCrumb(new RequestCrumb(ctx.getControllerName(),
														   ctx.getActionName(),
														   ctx.getEntityId()));
		} else {
			try {
				crumb = this.actionTrail.getFirst();
				boolean isFromAutoRefresh = Boolean.parseBoolean(ctx.getParameter("fromAutoRefresh")); //$NON-NLS-1$
				
				/* The ctx.getParameter("fromAutoRefresh") above does not work if the request is multipart
				 * so I try to get the part
				 */
				try {
					// Parameters inside a multipart body are not seen by getParameter, so the part
					// is checked as well; either source reporting true counts.
					if (ctx.isMultipartContent() && ctx.getPart("fromAutoRefresh") != null) { //$NON-NLS-1$
						IFormPart formPart = ctx.getPart("fromAutoRefresh"); //$NON-NLS-1$
						if (formPart.getPartType() == IFormPart.Type.PARAM) {
							String value = formPart.getValue();
							isFromAutoRefresh = isFromAutoRefresh || Boolean.parseBoolean(value);
						}
					}
				} catch (IOException e) {
					logger.warn("AbstractController-Couldn't get part \"fromAutoRefresh\" from multipart content.", e); //$NON-NLS-1$
				}
				
				// A heartbeat that is not an auto refresh restarts the span, so only unattended
				// auto refreshes let the inactivity time grow.
				if (!isFromAutoRefresh) {
					crumb.clear();
				}
			} catch (NoSuchElementException nsee) {
				this.actionTrail = new BreadCrumbBean<RequestCrumb>();
				crumb = this.actionTrail.addCrumb(new RequestCrumb(ctx.getControllerName(),
															   ctx.getActionName(),
															   ctx.getEntityId()));
				ctx.setSessionAttribute(ACTION_TRAIL_ATTR, this.actionTrail);
			}
		}

		// clean all if user not logged in
		if (ctx.getUserPrincipal()==null){
			// Without a logged-in user the span is reset on every request, so inactivity never
			// builds up before login.
			crumb.clear();
		}
		
		// Update current request information
		crumb.visited(now);
		
		// Check session timeout
		SecurityBean security = SecurityBean.getSecurityBean();
		boolean sessionTimeoutDisabled = false;
		Duration inactiveInterval = new Duration();
		
		// Default limit is 1200 seconds unless security settings override it. A non-numeric
		// setting throws NumberFormatException out of this method, because only IOException is
		// caught.
		inactiveInterval.setSeconds(INACTIVE_INTERVAL);
		
		try {
			// If the settings cannot be read, the timeout stays enabled at the default limit.
			security.load();
			if (security.getDisableSessionTimeout()!= null && security.getDisableSessionTimeout().equals(SESSION_TIMEOUT_DISABLED)) {
				sessionTimeoutDisabled = true;
			}
			if ( security.getSessionTimeout()!= null) {
				inactiveInterval.setSeconds(Integer.parseInt(security.getSessionTimeout()));
			}
		} catch (IOException e) {
			logger.error("I/O error reading security info: " + e); //$NON-NLS-1$
		}
		
		Duration d = crumb.getDuration();
		// Once the span passes the limit, a standard deviation under one second means the requests
		// come at a near-fixed cadence and are treated as automated. For example, samples 30, 30,
		// 30 give 0 and the user is logged out. Otherwise the span simply restarts.
		if (!sessionTimeoutDisabled && d.compareTo(inactiveInterval) > 0) {
			if (logger.isDebugEnabled())
				logger.debug("We've been on this page too long: " + crumb); //$NON-NLS-1$
			
			double sd = crumb.stat.getStdDeviation();
			if (sd < 1) {
				if (logger.isDebugEnabled())
					logger.debug("This request appears to be coming from a robot: " + crumb); //$NON-NLS-1$
					
				// this appears to be coming from a robot - log out
				ctx.redirect().controller(ADMIN_CONTROLLER).action("logout"); //$NON-NLS-1$
				return true;
			}
			
			// Reset
			crumb.clear();
			// Mark current visit
			crumb.visited(Calendar.getInstance());
		}
		
		// Remaining seconds = (limit ms - elapsed ms) / 1000, e.g. 1200000 - 300000 gives 900. d
		// still holds the span measured before any reset above, so the value can be negative.
		ctx.setAttribute(REMAINING_INACTIVITY_TIME_ALLOWED_ATTR, (inactiveInterval.getTime() - d.getTime()) / 1000L);

		ctx.setAttribute("nocache", Boolean.TRUE); //$NON-NLS-1$
		
		// A global debug state overrides the per-session DEBUG attribute.
		if (State.isDebug()) {
			ctx.setAttribute(DEBUG_ATTR, State.isDebug());
		} else {
			Object debug = ctx.getSessionAttribute(DEBUG_ATTR);
			ctx.setAttribute(DEBUG_ATTR, debug);
		}

		ctx.setAttribute(EXTERNAL_LINK_MODE_ATTR, State.isLinkedMode());

		// set attribute whether to load dojo
		ctx.setAttribute("dojo", isDojo); //$NON-NLS-1$

		// Only authenticated sessions get the servlet timeout. A negative value means the session
		// never expires.
		if (ctx.getUserPrincipal() != null) {
			// Session Timeout handling
			if (sessionTimeoutDisabled) {
				ctx.getSession().setMaxInactiveInterval(-1);
			} else {
				ctx.getSession().setMaxInactiveInterval(inactiveInterval.getAllInSeconds());
				ctx.setAttribute(REFRESH_DELAY_ATTR, inactiveInterval.getAllInSeconds() + INACTIVE_INTERVAL_OFFSET);
			}
		}

		// set extended flash
		ctx.setAttribute(EXTENDED_FLASH_ATTR, new ExtendedFlashBean(ctx));

		// If we are authentificated
		if (ctx.getUserPrincipal() != null) {
			final String cn = ctx.getControllerName();
			final String an = ctx.getActionName();

			// ... make sure that the license has been accepted
			if ("main".equals(cn) || V2_CONTROLLER.equals(cn)) { //$NON-NLS-1$
				LicenseSettingsBean license = LicenseSettingsBean.getLicenseSettings();
			
				try {
					license.load();
					if (license.getLicenseAcceptanceTime() == null) {
						if (ctx.getHeader("fromv3") != null) {
							HttpServletResponse res = (HttpServletResponse)ctx.getAttribute("res"); //$NON-NLS-1$
							res.setHeader("licensev2request", "true"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						ctx.redirect().controller(LICENSE_CONTROLLER);
						return true;
					}
				} catch (IOException e) {
					// If the license settings cannot be read, the error is logged and the request
					// continues without the license redirect.
					logger.error("Error reading license configuration: " + e); //$NON-NLS-1$
				}
			}

			// ... otherwise we have to keep user on the "password" page
			if (ctx.getSessionAttribute(PASSWORD_CHANGE_REQUIRED_ATTR) != null
					&& !ADMIN_CONTROLLER.equals(cn)
					&& !PASSWORD_CONTROLLER.equals(cn)
					&& !(V2_CONTROLLER.equals(cn) && (ADMIN_CONTROLLER.equals(an) || PASSWORD_CONTROLLER.equals(an)))) {
				if (ctx.getHeader("fromv3") != null) {
					HttpServletResponse res = (HttpServletResponse)ctx.getAttribute("res"); //$NON-NLS-1$
					res.setHeader("passwordv2request", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				}				
				ctx.flash().info(ctx.bind(I18N_PASSWORD_CHANGE_REQUIRED));
				ctx.redirect().controller(PASSWORD_CONTROLLER);
				return true;
			}

			// The wizard runs only when the session value reads "true" ignoring case. A failing
			// redirect is logged and the request proceeds normally.
			if (ctx.getSessionAttribute("executeWizard") != null) { //$NON-NLS-1$
				String wizard = String.valueOf(ctx.getSessionAttribute("executeWizard")); //$NON-NLS-1$
				if (wizard.equalsIgnoreCase("true")) { //$NON-NLS-1$
					try {
						if (ctx.getHeader("fromv3") != null) {
							HttpServletResponse res = (HttpServletResponse)ctx.getAttribute("res"); //$NON-NLS-1$
							res.setHeader("setupwizardv2request", "true"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						ctx.redirect().controller(SETUP_WIZARD_CONTROLLER);
						return true;
					} catch (Exception e) {
						logger.error("Error wizard redirect: " + e); //$NON-NLS-1$
						return false;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * @param ctx
	 * @param message
	 * @param t
	 */
	protected void handle(IWebContext ctx, String message, Throwable t) {
		// Types are tested in order and the first match wins. Only access denial also redirects
		// back. A null throwable matches no branch and flashes nothing.
		if (t instanceof ModelApiException) {
			final ModelApiException e = (ModelApiException) t;
			ctx.flash().error(Messages.bind(e, ctx.bind(message)), e);
		} else if (t instanceof SecurityException) {
			ctx.flash().error(ctx.bind(I18N_ACCESS_DENIED), t);
			ctx.redirect().back();
		} else if (t instanceof PolicyException) {
			ctx.flash().error(t.getLocalizedMessage(), t);
		} else if (t instanceof Throwable) {
			ctx.flash().error(ctx.bind(message), t);
		}
	}

}
