package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.DiscoveryHelper;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.validation.CheckIpv4Address;
import com.ibm.servicestation.web.ui.validation.CheckIpv4OrHostname;
import com.ibm.servicestation.web.ui.validation.CheckKnownHostname;
import com.ibm.servicestation.web.ui.validation.InputValidator;

import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

/**
 * Handler (business logic) for scope request
 */
public class ScopesHandler extends AbstractHandler {
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String SCOPE_ELEMENT_ATTR = "scopeElement";
    private static final String ADDRESS_TYPE = "address";
    private static final String NETWORK_TYPE = "network";
    private static final String RANGE_TYPE = "range";
    private static final String HTTP_PARAMETER_OPTION = "option";
    private static final String HTTP_PARAMETER_ADDRESS = "aaddr";
    private static final String HTTP_PARAMETER_RANGE_START = "rstart";
    private static final String HTTP_PARAMETER_RANGE_END = "rend";
    private static final String HTTP_PARAMETER_RANGE_DESC = "rdesc";
    private static final String HTTP_PARAMETER_SUBNET_MASK = "nmask";
    private static final String HTTP_PARAMETER_SUBNET_DESC = "ndesc";
    private static final String HTTP_PARAMETER_SUBNET_IP = "naddr";
    private static final String HTTP_PARAMETER_PID = "pid";

    private static final String SCOPE_SET_ATTR = "scopeset";

    // error/success messages
    private static final String I18N_NOT_ACQUIRED = "labelScopeSetsNotAcquired";
    private static final String I18N_NOT_FOUND = "labelScopeSetNotFound";
    private static final String I18N_CREATED = "labelScopeSetCreated";
    private static final String I18N_DYNAMIC_UPDATE = "labelScopeSetGeneralUpdated";
    private static final String I18N_NOT_CREATED = "labelScopeSetNotCreated";
    private static final String I18N_DELETED = "labelScopeSetDeleted";
    private static final String I18N_NOT_DELETED = "labelScopeSetNotDeleted";
    /**
     * Shares its key with I18N_DYNAMIC_UPDATE.
     */
    private static final String I18N_UPDATED = "labelScopeSetGeneralUpdated";
    private static final String I18N_NOT_UPDATED = "labelScopeSetNotUpdated";
    private static final String I18N_SCOPE_SET_NOT_FOUND = "labelDiscoScopesScopeSetNotFound";
    private static final String I18N_DISCO_STARTED = "labelScopeSetDiscoveryStarted";
    private static final String I18N_DISCO_NOT_STARTED = "labelScopeSetDiscoveryNotStarted";
    private static final String I18N_ERR_BIG_RANGE_START = "labelDiscoScopeIncorrectRangeStart";
    private static final String I18N_ERR_LOW_RANGE_END = "labelDiscoScopeIncorrectRangeEnd";
    private static final String I18N_ERR_EQUAL_RANGE_START = "labelDiscoScopeIncorrectEqualRangeStart";
    private static final String I18N_ERR_EQUAL_RANGE_END = "labelDiscoScopeIncorrectEqualRangeEnd";
    private static final String FORM_HAS_ERRORS = "labelFormHasErrors";
    private static final String I18N_SCOPE_MOVE_DUPLICATE = "labelDiscoScopesMoveDuplicate";
    private static final String I18N_ID_MAX_SCOPE_WARNING = "labelImportScopeSetStatus";

    // Fields for moving scope elements
    private static final String SCOPE_ELE_MOVE_FIELD_SCOPES = "scopes";
    private static final String SCOPE_ELE_MOVE_FIELD_DEST_SCOPE_SET = "destScopeset";

    /**
     * Create a handler
     * 
     * @param controller The controller associated with this handler
     */
    public ScopesHandler(V2Controller controller) {
        super(controller);
    }

    @Override
    public boolean authorizeCommand(String command) {
        boolean authorized = false;

        // Without a logged-in user every command is refused, before the command name is looked at.
        if (isUserLoggedIn()) {
            try {
                UserPermission permission = null;
                // All scope element commands can be distinguished using only
                // the
                // command name
                // NOTE: if adding new command (like move/copy) then they all
                // should be handled one by one
                // i.e. one command READ should not cover all other commands
                // and probably good to have QUERY action(any) instead of READ
                switch (command) {
                // getScopeElement needs only READ and is not tied to an HTTP method. Every command
                // below changes state and is limited to POST.
                case "getScopeElement":
                    permission = new UserPermission("/admin/discovery/scopes", Action.READ);
                    break;
                case "ajaxMoveScopes":
                    permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE);
                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxDelete":
                    permission = new UserPermission("/admin/discovery/scopes", Action.DELETE);
                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxCreateScope":
                    permission = new UserPermission("/admin/discovery/scopes", Action.CREATE);
                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxCreateDynamicScope":
                    permission = new UserPermission("/admin/discovery/scopes", Action.CREATE);
                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxDiscover":
                    permission = new UserPermission("/admin/discovery/scopes", Action.EXECUTE);
                    setHttpAuthorizedMethods("POST");
                    break;
                case "ajaxEditScopeElement":
                    permission = new UserPermission("/admin/discovery/scopes", Action.UPDATE);
                    setHttpAuthorizedMethods("POST");
                    break;
                // Commands not listed here get no permission and leave authorized false, so this
                // method refuses them.
                default:
                    // no permission required
                    break;
                }

                if (permission != null) {
                    // A failed check surfaces as an exception, which is caught below and treated
                    // as denial. Reaching the next line means the permission held.
                    UserContext.authorize(permission);
                    authorized = true;
                } // else no authorization required

            } catch (Exception e) {
                logger.warn("Unauthorized (command: " + command + ").", e);
            }
        }

        return authorized;
    }

    /*
     * 
     * Handle a request to delete a ScopeElement
     * 
     * This is invoked via an AJAX call with a PID
     * 
     * @param ajaxResponse The response object (updated with result of processing the
     * request)
     */
    public void _ajaxDelete(AjaxResponse ajaxResponse) {
        boolean success = true;

        IWebContext ctx = getWebContext();
        String pid = ctx.getEntityId();

        ModelApiHelper api = new ModelApiHelper();
        api.open();

        try {
            ScopeElement scopeElement = api.getScopeElement(pid);

            if (scopeElement == null) {
                success = false;
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
            } else {
                String name = scopeElement.getDisplayName();
                // A false return from the delete gets the same not-found message as a missing
                // element.
                boolean b = api.deleteScopeElement(scopeElement);
                if (b) {
                    ajaxResponse.info(ctx.bind(I18N_DELETED, name));
                } else {
                    ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
                    success = false;
                }
            }
        } catch (ModelApiException e) {
            success = false;
            logger.error(NLS.bind(Messages.scope_error, pid), e);
            String message = Messages.bind(e, ctx.bind(I18N_NOT_DELETED));
            // "${i18n." is seven characters long, so this strips that prefix and the last
            // character to get a bare key: "${i18n.labelX}" becomes "labelX", which is then bound.
            // This works only when the whole message is one such placeholder.
            if (message.contains("${i18n."))
                message = ctx.bind(message.substring(7, message.length() - 1));
            // Format sent to general error
            ajaxResponse.error(message);
        } catch (Throwable t) {
            success = false;
            logger.error(NLS.bind(Messages.scope_error, pid), t);
            ajaxResponse.error(ctx.bind(I18N_NOT_DELETED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /*
     * 
     * Handle a request to start discovery against the ScopeElement
     * 
     * This is invoked via an AJAX call with a PID
     * 
     * @param ajaxResponse The response object (updated with result of processing the
     * request)
     */
    public void _ajaxDiscover(AjaxResponse ajaxResponse) {
        boolean success = true;

        IWebContext ctx = getWebContext();
        String pid = ctx.getEntityId();
        String user = getUserName();

        ModelApiHelper api = new ModelApiHelper();
        DiscoveryHelper disco = new DiscoveryHelper();

        // DiscoveryHelper is opened before the model API and closed after it in the finally block.
        disco.open();
        api.open();

        try {
            ScopeElement scope = api.getScopeElement(pid);

            if (scope == null) {
                success = false;
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
            } else {
                String name = scope.getDisplayName();
                // The display name of the element is also passed as the job name.
                disco.startDiscoveryJob(user, name, scope);
                ajaxResponse.info(ctx.bind(I18N_DISCO_STARTED, name));
            }
        } catch (Throwable t) {
            success = false;
            logger.error(NLS.bind(Messages.scope_error, pid), t);
            ajaxResponse.error(ctx.bind(I18N_DISCO_NOT_STARTED));
        } finally {
            api.close();
            disco.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Creates a new scope from the UI scope form
     * 
     * This is invoked via an AJAX call
     * 
     * @return ScopeElement that is parsed from the UI create scope form
     */
    private ScopeElement createScopeElementBean() {
        // Stays null when option is missing or names none of the three types, so callers must
        // check the result.
        ScopeElement scopeElement = null;

        // Get the scope type
        String type = getHttpParameter(HTTP_PARAMETER_OPTION);

        // Create the assigned scope
        if (ADDRESS_TYPE.equals(type)) {
            String address = getHttpParameter(HTTP_PARAMETER_ADDRESS);
            IpAddressScope iab = new IpAddressScope();
            // Ensure that IPs get stored
            String resolvedAddress = "";
            try {
                // Retrieve IP address from resolved hostname
                resolvedAddress = InetAddress.getByName(address).getHostAddress();
            } catch (UnknownHostException e) {
                logger.error("Unable to resolve", e);
            }

            // A literal IPv4 address resolves to itself, so both fields hold it. A hostname keeps
            // its text as the display name, and the resolved address is stored as the IP. If
            // resolution failed, the initial value of resolvedAddress is what gets stored.
            if (resolvedAddress.equals(address)) {
                iab.setIpAddress(address);
                iab.setDisplayName(address);
            } else {
                // Show hostname in UI
                iab.setIpAddress(resolvedAddress);
                iab.setDisplayName(address);
            }

            iab.setName(address);
            scopeElement = iab;
        } else if (RANGE_TYPE.equals(type)) {
            String startAddress = getHttpParameter(HTTP_PARAMETER_RANGE_START);
            String endAddress = getHttpParameter(HTTP_PARAMETER_RANGE_END);
            String desc = getHttpParameter(HTTP_PARAMETER_RANGE_DESC);
            IpRangeScope irb = new IpRangeScope();
            irb.setStart(startAddress);
            irb.setEnd(endAddress);
            irb.setName(desc);
            scopeElement = irb;
        } else if (NETWORK_TYPE.equals(type)) {
            String netAddress = getHttpParameter(HTTP_PARAMETER_SUBNET_IP);
            String desc = getHttpParameter(HTTP_PARAMETER_SUBNET_DESC);
            String mask = getHttpParameter(HTTP_PARAMETER_SUBNET_MASK);

            IpNetworkScope inb = new IpNetworkScope();
            inb.setIpAddress(netAddress);
            inb.setSubnetMask(mask);
            inb.setName(desc);
            scopeElement = inb;
        }

        return scopeElement;
    }

    /**
     * Creates the exclusions from the UI scope form
     * 
     * This is invoked via an AJAX call
     * 
     * @return list of excluded ScopeElements parsed from the UI scope form, or null for
     * an IP address scope
     */
    private List<ScopeElement> createScopeElementExclusionBean() {
        // Get the scope type
        String type = getHttpParameter(HTTP_PARAMETER_OPTION);
        // Address scopes carry no exclusions, and callers pass this null straight to the model
        // API.
        if (ADDRESS_TYPE.equals(type)) {
            // If its for the IP address, return no exclusions
            return null;
        }

        List<ScopeElement> scopeElements = new ArrayList<ScopeElement>();

        // Get the field names for excluded IP addresses
        List<String> excIPFields = new ArrayList<String>();
        // These positions index the format lists below and must match the order of the add calls.
        final int excAddrPosition = 0;
        final int excAddrDescPosition = 1;
        final int excAddrPidPosition = 2;
        excIPFields.add("excAddr[%d][ip]"); // IP Address
        excIPFields.add("excAddrDesc[%d][ip]"); // IP Description
        excIPFields.add("guid[%d][ip]"); // the IP address GUID (used for edits)

        // Get the field names for excluded IP ranges
        List<String> excRangeFields = new ArrayList<String>();
        final int excRangeStartPosition = 0;
        final int excRangeEndPosition = 1;
        final int excRangeDescPosition = 2;
        final int excRangePidPosition = 3;

        excRangeFields.add("excRstart[%d][range]"); // Range start
        excRangeFields.add("excRend[%d][range]"); // Range end
        excRangeFields.add("excRdesc[%d][range]"); // Range description
        excRangeFields.add("guid[%d][range]"); // the Range GUID (used for
                                               // edits)

        // Get the field names for excluded networks
        List<String> excNetworkFields = new ArrayList<String>();
        final int excNetworkIPPosition = 0;
        final int excNetworkSubnetPosition = 1;
        final int excNetworkDescPosition = 2;
        final int excNetworkPidPosition = 3;
        excNetworkFields.add("excNaddr[%d][subnet]"); // Network IP address
        excNetworkFields.add("excNmask[%d][subnet]"); // Network Subnet Mask
        excNetworkFields.add("excDesc[%d][subnet]"); // Network Description
        excNetworkFields.add("guid[%d][subnet]"); // the Network GUID (used for
                                                  // edits)

        final int maxItems = 1000;
        int loops = 0;
        // noOfRows must be present and an integer; otherwise parseInt throws
        // NumberFormatException, which the calling handlers catch as a Throwable and report as a
        // generic failure.
        int noOfScopes = Integer.parseInt(getHttpParameter("noOfRows"));
        // i moves to the next row only when a row of one of the three kinds is found there. The
        // cap of 1000 bounds the loop however large noOfRows is.
        for (int i = 0; (i < noOfScopes) && (i < maxItems);) {
            String ipFieldName = String.format(excIPFields.get(excAddrPosition), i);
            // GUID keys are numbered from one while the value fields of the same row are numbered
            // from zero, so row 0 reads "excAddr[0][ip]" together with "guid[1][ip]". A row that
            // has only a GUID still builds an element, with null fields.
            String ipGuid = getHttpParameter(String.format(excIPFields.get(excAddrPidPosition), i + 1));

            // Kinds are tried in the order address, range, network, so a row index that carries
            // fields of more than one kind yields only the first kind found.
            if (getHttpParameter(ipFieldName) != null || ipGuid != null) {
                // Creating IP Address Exclusion
                IpAddressScope ipScope = new IpAddressScope();
                ipScope.setIpAddress(getHttpParameter(ipFieldName));
                ipScope.setName(getHttpParameter(String.format(excIPFields.get(excAddrDescPosition), i)));
                ipScope.setPid(ipGuid);

                // Elements that fail isValid are dropped, and no error reaches the response.
                if (ipScope.isValid()) {
                    scopeElements.add(ipScope);
                }
                i++;
            } else {
                // Used if Exclusion row had last IP Exclusion removed
                String ipRangeName = String.format(excRangeFields.get(excRangeStartPosition), i);
                String rangeGuid = getHttpParameter(String.format(excRangeFields.get(excRangePidPosition), i + 1));

                if (getHttpParameter(ipRangeName) != null || rangeGuid != null) {
                    // Creating IP Range Exclusion
                    IpRangeScope ipRangeScope = new IpRangeScope();
                    ipRangeScope.setStart(getHttpParameter(ipRangeName));
                    ipRangeScope.setEnd(getHttpParameter(String.format(excRangeFields.get(excRangeEndPosition), i)));
                    ipRangeScope.setName(getHttpParameter(String.format(excRangeFields.get(excRangeDescPosition), i)));
                    ipRangeScope.setPid(rangeGuid);

                    if (ipRangeScope.isValid()) {
                        scopeElements.add(ipRangeScope);
                    }
                    i++;
                } else {
                    // Used if Exclusion row had last IP Range Exclusion
                    // removed
                    String ipSubnetName = String.format(excNetworkFields.get(excNetworkIPPosition), i);
                    String subnetGuid = getHttpParameter(
                            String.format(excNetworkFields.get(excNetworkPidPosition), i + 1));

                    if (getHttpParameter(ipSubnetName) != null || subnetGuid != null) {
                        // Creating IP Subnet Exclusion
                        IpNetworkScope ipNetScope = new IpNetworkScope();
                        ipNetScope.setIpAddress(getHttpParameter(ipSubnetName));
                        ipNetScope.setSubnetMask(getHttpParameter(String.format(excNetworkFields.get(excNetworkSubnetPosition), i)));
                        ipNetScope.setName(getHttpParameter(String.format(excNetworkFields.get(excNetworkDescPosition), i)));
                        ipNetScope.setPid(subnetGuid);

                        if (ipNetScope.isValid()) {
                            scopeElements.add(ipNetScope);
                        }
                        i++;
                    } else {
                        // No exclusion found for this row; skip it after enough attempts
                        if (loops > noOfScopes + 1) {
                            // An empty row index is retried until loops passes noOfScopes + 1;
                            // then i advances and loops restarts at i. With noOfRows = 3 and row 0
                            // empty, six passes run before row 1 is tried.
                            i++;
                            loops = i - 1;
                        }
                        loops++;
                    }
                }
            }
        }

        return scopeElements;
    }

    /**
     * 
     * Handle a request to create one or more ScopeElements
     * 
     * Expects a PID of a ScopeSet as well as a host address, range or network
     * 
     * This is invoked via an AJAX call
     * 
     * @param ajaxResponse The response object (updated with result of processing the
     * request)
     */
    public void _ajaxCreateScope(AjaxResponse ajaxResponse) {

        boolean success = true;
        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();
        String option = getHttpParameter(HTTP_PARAMETER_OPTION);

        api.open();
        String spid = null;
        try {
            spid = getHttpParameter(HTTP_PARAMETER_PID);
            if (spid == null) {
                throw new IllegalArgumentException("Scope set missing");
            } else {
                JSONObject errors = new JSONObject();
                // With option missing, errors stays empty and creation goes on.
                // createScopeElementBean then returns null, so nothing is added; success is
                // already false.
                if (option != null) {
                    // Validation for the endpoints of the scope
                    errors = validateInputs(option, ctx);
                } else {
                    ajaxResponse.error("Missing parameters");
                    success = false;
                }

                // Exclusions are parsed only after validation passes, so a form with field errors
                // never reads noOfRows.
                if (errors.size() == 0) {
                    // Creating Assigned Endpoints Scope
                    ScopeElement element = createScopeElementBean();
                    // Getting Exclusions
                    List<ScopeElement> exclusions = createScopeElementExclusionBean();
                    if (element != null) {
                        // Getting the existing scope set and adding the elements to the
                        // scope
                        ScopeSet scope = api.getScopeSet(spid);
                        if (scope == null) {
                            ajaxResponse.error(ctx.bind(I18N_SCOPE_SET_NOT_FOUND));
                        } else {
                            String name = element.getDisplayName();
                            api.addScopeElement(scope.getPid(), element, exclusions);
                            // Re-read after the add so that the count includes the new element.
                            ScopeSet updatedScope = api.getScopeSet(spid);
                            if (updatedScope.getScopeElements() != null) {
                                // Check to see if it is exceeding limit and change the
                                // Info to Warning
                                int scopeSetLimit = api.getScopeSetLimit();
                                long count = updatedScope.getScopeSetCount();
                                // Reaching the limit exactly already turns the message into a
                                // warning. The element has been added either way.
                                if (count >= scopeSetLimit) {
                                    ajaxResponse.warn(ctx.bind(I18N_CREATED, name) + ". "
                                            + ctx.bind(I18N_ID_MAX_SCOPE_WARNING, scopeSetLimit));
                                } else {
                                    // Giving Info that ScopeSet was successfully
                                    // added
                                    ajaxResponse.info(ctx.bind(I18N_CREATED, name));
                                }
                            }
                        }
                    }
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
                    ajaxResponse.addPayload("errors", errors);
                }
            }

        } catch (ModelApiException e) {
            success = false;
            logger.error(Messages.unexpected_error, e);
            String message = Messages.bind(e, ctx.bind(I18N_NOT_CREATED));
            // Same placeholder unwrapping as in _ajaxDelete.
            if (message.contains("${i18n."))
                message = ctx.bind(message.substring(7, message.length() - 1));
            // Format sent to general error
            ajaxResponse.error(message);
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ctx.flash().error(ctx.bind(I18N_NOT_CREATED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * 
     * Handle a request to create one dynamic ScopeElement
     * 
     * Expects a PID of a ScopeSet as well as a host address
     * 
     * This is invoked via an AJAX call
     * 
     * @param ajaxResponse The response object (updated with result of processing the
     * request)
     */
    public void _ajaxCreateDynamicScope(AjaxResponse ajaxResponse) {

        boolean success = true;

        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();

        api.open();
        String spid = null;
        try {
            spid = getHttpParameter(HTTP_PARAMETER_PID);
            if (spid == null) {
                throw new IllegalArgumentException("Scope set missing");
            } else {
                JSONObject errors = new JSONObject();

                String value = getHttpParameter(HTTP_PARAMETER_ADDRESS);
                InputValidator validatorScope = new CheckIpv4OrHostname();
                String fieldToValidate = null;
                // CheckKnownHostname runs only when the text passed the first check, so the field
                // gets at most one error.
                if ((fieldToValidate = validatorScope.validate(value, ctx)) != null) {
                    // validation to check if its a valid IP or host
                    errors.put(HTTP_PARAMETER_ADDRESS, fieldToValidate);
                    success = false;
                }
                if (success) {
                    validatorScope = new CheckKnownHostname();
                    if ((fieldToValidate = validatorScope.validate(value, ctx)) != null) {
                        // validation to check if the host can be resolved
                        errors.put(HTTP_PARAMETER_ADDRESS, fieldToValidate);
                        success = false;
                    }
                }

                if (errors.size() == 0) {
                    String address = getHttpParameter(HTTP_PARAMETER_ADDRESS);
                    IpAddressScope iab = new IpAddressScope();
                    String resolvedAddress = "";
                    try {
                        // Retrieve IP address from resolved hostname
                        resolvedAddress = InetAddress.getByName(address).getHostAddress();
                    } catch (UnknownHostException e) {
                        logger.error("Unable to resolve", e);
                    }

                    // Same resolution as in createScopeElementBean; CheckKnownHostname has already
                    // been run on this value above.
                    if (resolvedAddress.equals(address)) {
                        iab.setIpAddress(address);
                        iab.setDisplayName(address);
                    } else {
                        // Show hostname in UI
                        iab.setIpAddress(resolvedAddress);
                        iab.setDisplayName(address);
                    }

                    iab.setName(address);

                    ScopeSet scope = api.getScopeSet(spid);
                    if (scope == null) {
                        ajaxResponse.error(ctx.bind(I18N_SCOPE_SET_NOT_FOUND));
                    } else {
                        // A dynamic scope is a single address and carries no exclusions.
                        api.addScopeElement(scope.getPid(), iab, null);
                        ScopeSet updatedScope = api.getScopeSet(spid);
                        if (updatedScope.getScopeElements() != null) {
                            // Check to see if it is exceeding limit and change the
                            // Info to Warning
                            long count = updatedScope.getScopeSetCount();
                            int limitCount = api.getScopeSetLimit();
                            if (count >= limitCount) {
                                ajaxResponse.warn(ctx.bind(I18N_DYNAMIC_UPDATE) + ". "
                                        + ctx.bind(I18N_ID_MAX_SCOPE_WARNING, limitCount));
                            } else {
                                // Giving Info that ScopeSet was successfully added
                                ajaxResponse.info(ctx.bind(I18N_DYNAMIC_UPDATE));
                            }

                        }
                    }
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
                    ajaxResponse.addPayload("errors", errors);
                }
            }

        } catch (ModelApiException e) {
            success = false;
            logger.error(Messages.unexpected_error, e);
            String message = Messages.bind(e, ctx.bind(I18N_NOT_CREATED));
            if (message.contains("${i18n."))
                message = ctx.bind(message.substring(7, message.length() - 1));
            // Format sent to general error
            ajaxResponse.error(message);
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ctx.flash().error(ctx.bind(I18N_NOT_CREATED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * 
     * Handle a request to modify a ScopeElements
     * 
     * use the PID of scope element, it will attempt to edit the indicated ScopeElement
     * 
     * This is invoked via an AJAX call
     * 
     * @param ajaxResponse The response object (updated with result of processing the
     * request)
     */
    public void _ajaxEditScopeElement(AjaxResponse ajaxResponse) {
        boolean success = true;

        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();

        api.open();
        String spid = null;
        String epid = null;

        try {
            spid = getHttpParameter(SCOPE_SET_ATTR);
            epid = getHttpParameter("sepid");

            if (spid == null) {
                ajaxResponse.error("Scope Element missing");
                success = false;
            } else {
                // Find the Exclusions list
                List<ScopeElement> exclusions = createScopeElementExclusionBean();
                // The value of the scopeset parameter is looked up as a scope element here. The
                // sepid value is the PID passed to updateScopeElement and getScopeSet below.
                ScopeElement scopeElement = api.getScopeElement(spid);
                ScopeElement scopeElementForm = createScopeElementBean();
                if (scopeElement == null) {
                    throw new Exception("Scope not found");
                } else {
                    // Update Scope Element properties
                    scopeElementForm.setPid(scopeElement.getPid());
                    // The stored element is replaced by the form bean, and only its PID is carried
                    // over, so no other field of the stored element is kept. An unknown option
                    // makes the form bean null, and the setPid call then throws; that is reported
                    // as a generic failure.
                    scopeElement = scopeElementForm;
                }

                int scopeLimit = api.getScopeSetLimit();
                // Validate the inputs
                JSONObject errors = validateInputs(getHttpParameter(HTTP_PARAMETER_OPTION), ctx);

                if (errors.size() == 0) {
                    // Update the scope element (host address, range, network,
                    // and exclusions)
                    api.updateScopeElement(epid, scopeElement, exclusions);
                    ScopeSet updatedScope = api.getScopeSet(epid);
                    long count = updatedScope.getScopeSetCount();
                    // Edit warns only when the count is above the limit, whereas create warns once
                    // the limit is reached.
                    if (count > scopeLimit) {
                        ajaxResponse.warn(ctx.bind(I18N_DYNAMIC_UPDATE) + ". "
                                + ctx.bind(I18N_ID_MAX_SCOPE_WARNING, scopeLimit));
                    } else {
                        ajaxResponse.info(ctx.bind(I18N_DYNAMIC_UPDATE));
                    }
                } else {
                    success = false;
                    ajaxResponse.error(ctx.bind(FORM_HAS_ERRORS));
                    ajaxResponse.addPayload("errors", errors);
                }
            }

        } catch (ModelApiException e) {
            success = false;
            String message = Messages.bind(e, ctx.bind(I18N_NOT_UPDATED));
            if (message.contains("${i18n."))
                message = ctx.bind(message.substring(7, message.length() - 1));
            // Format sent to general error
            ajaxResponse.error(message);
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /*
     * 
     * Handle a request to move a list of Scopes to a different Scope Set.
     * 
     * This is invoked via an AJAX call with a PID
     * 
     * @param ajaxResponse The response object (updated with result of processing the
     * request)
     */
    public void _ajaxMoveScopes(AjaxResponse ajaxResponse) {
        boolean success = true;

        IWebContext ctx = getWebContext();
        ModelApiHelper api = new ModelApiHelper();
        api.open();
        try {
            // create new array list for Scopes
            List<String> selectedScopes = new ArrayList<String>();
            // Get the scopes parameter
            String[] scopes = getHttpParameter(SCOPE_ELE_MOVE_FIELD_SCOPES).split(",");
            // Add scopes to the ArrayList
            for (String id : scopes) {
                // Ids are taken exactly as they appear between commas. An empty parameter gives a
                // single empty id, and a missing one throws before any move.
                selectedScopes.add(id);
            }

            int scopeLimit = api.getScopeSetLimit();
            String destScopeSetPid = getHttpParameter(SCOPE_ELE_MOVE_FIELD_DEST_SCOPE_SET);
            String srcScopeSetPid = getHttpParameter("pid");

            api.moveScopes(selectedScopes, srcScopeSetPid, destScopeSetPid);

            // The limit check reads the source set after the move and only warns; the move is not
            // undone.
            ScopeSet updatedScope = api.getScopeSet(srcScopeSetPid);
            long count = updatedScope.getScopeSetCount();

            if (count > scopeLimit) {
                ajaxResponse.warn(ctx.bind(I18N_ID_MAX_SCOPE_WARNING, scopeLimit));
            }

        } catch (ModelApiException e) {
            logger.error(Messages.unexpected_error, e);
            // error code 13: the scope already exists in the destination scope set
            if (e.getErrorCode() == ModelApiException.DUPLICATE_SCOPE){
                success = false;
                ajaxResponse.error(ctx.bind(I18N_SCOPE_MOVE_DUPLICATE));
            }
            else {
                success = false;
                String message = Messages.bind(e, ctx.bind(I18N_NOT_UPDATED));
                // Same placeholder unwrapping as in _ajaxDelete.
                if (message.contains("${i18n."))
                    message = ctx.bind(message.substring(7, message.length() - 1));
                // Format sent to general error
                ajaxResponse.error(message);
            }
           
        } catch (Throwable t) {
            success = false;
            logger.error(Messages.unexpected_error, t);
            ajaxResponse.error(ctx.bind(I18N_NOT_CREATED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Handle a request for information about a ScopeElement
     * 
     * @param ajaxResponse The response object (updated with result of processing the
     * request)
     */
    public void _getScopeElement(AjaxResponse ajaxResponse) {
        boolean success = true;

        IWebContext ctx = getWebContext();
        String pid = ctx.getEntityId();

        ModelApiHelper api = new ModelApiHelper();
        api.open();

        try {
            ScopeElement scope = api.getScopeElement(pid);

            if (scope == null) {
                success = false;
                ajaxResponse.error(ctx.bind(I18N_NOT_FOUND));
            } else {
                ajaxResponse.addPayload(SCOPE_ELEMENT_ATTR, new JSONObject(scope.toJson()));
            }
        } catch (Throwable t) {
            logger.error(NLS.bind(Messages.scope_error, pid), t);
            // A failure here is reported as info and leaves success true; only a missing element
            // clears it.
            ajaxResponse.info(ctx.bind(I18N_NOT_ACQUIRED));
        } finally {
            api.close();
        }

        ajaxResponse.setSuccess(success);
    }

    /**
     * Validates all the inputs from the edit scope page
     * 
     * @param option, Specified scope element type
     * @param ctx, The IWebContext for this request -- child class of the request
     * context, which adds interfaces for model context, flash storage, etc.
     * @return Returns a JSONObject with all the errors associated to each field.
     * Returns an empty JSONObject if there were no errors.
     * @throws Exception
     */
    private JSONObject validateInputs(String option, IWebContext ctx) throws Exception {
        // A null or unknown option returns an empty object, which callers read as no errors.
        JSONObject errors = new JSONObject();
        boolean success = true;

        // Creating Assigned Endpoints Scope
        if (ADDRESS_TYPE.equals(option)) {
            String value = getHttpParameter(HTTP_PARAMETER_ADDRESS);
            InputValidator validator = new CheckIpv4OrHostname();
            String fieldToValidate = null;
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(HTTP_PARAMETER_ADDRESS, fieldToValidate);
                success = false;
            }
            // The success flag only gates this second check; the method reports its result through
            // the errors object alone.
            if (success) {
                validator = new CheckKnownHostname();
                if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                    errors.put(HTTP_PARAMETER_ADDRESS, fieldToValidate);
                    success = false;
                }
            }
        } else if (RANGE_TYPE.equals(option)) {
            String value = getHttpParameter(HTTP_PARAMETER_RANGE_START);
            InputValidator validator = new CheckIpv4Address();
            String fieldToValidate = null;
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(HTTP_PARAMETER_RANGE_START, fieldToValidate);
                success = false;
            }
            String value2 = getHttpParameter(HTTP_PARAMETER_RANGE_END);
            if ((fieldToValidate = validator.validate(value2, ctx)) != null) {
                errors.put(HTTP_PARAMETER_RANGE_END, fieldToValidate);
                success = false;
            }
            // Start and end are compared only when both passed as IPv4, so toNumeric receives
            // dotted text that has already been validated.
            if (success) {
                int verifyIP = compareIP(value, value2);
                // -1 means start lies above end. 0 means identical start and end, which is refused
                // as well, so an accepted range always has distinct endpoints.
                if (verifyIP == -1) {
                    success = false;
                    errors.put(HTTP_PARAMETER_RANGE_START, ctx.bind(I18N_ERR_BIG_RANGE_START));
                    errors.put(HTTP_PARAMETER_RANGE_END, ctx.bind(I18N_ERR_LOW_RANGE_END));
                } else if (verifyIP == 0) {
                    success = false;
                    errors.put(HTTP_PARAMETER_RANGE_START, ctx.bind(I18N_ERR_EQUAL_RANGE_START));
                    errors.put(HTTP_PARAMETER_RANGE_END, ctx.bind(I18N_ERR_EQUAL_RANGE_END));
                }
            }
        } else if (NETWORK_TYPE.equals(option)) {
            String value = getHttpParameter(HTTP_PARAMETER_SUBNET_IP);
            InputValidator validator = new CheckIpv4Address();
            String fieldToValidate = null;
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(HTTP_PARAMETER_SUBNET_IP, fieldToValidate);
                success = false;
            }
            // The mask goes through the same IPv4 address validator as the network address.
            value = getHttpParameter(HTTP_PARAMETER_SUBNET_MASK);
            if ((fieldToValidate = validator.validate(value, ctx)) != null) {
                errors.put(HTTP_PARAMETER_SUBNET_MASK, fieldToValidate);
                success = false;
            }
        }
        return errors;
    }

    /**
     * Compare the start IP of the range scope with the end IP of the range scope This will
     * decide whether the start IP is lower than end IP, start IP is higher than end IP,
     * or start IP equals end IP.
     * 
     * @param startIP String start IP
     * @param endIP String end IP
     * 
     * @return -1 if the start IP is greater than the end IP; 0 if they are equal;
     * and 1 if the start IP is lower than the end IP.
     */
    private int compareIP(String startIP, String endIP) {
        // Only identical text returns 0; two different spellings of one address are compared by
        // value below and return 1.
        if (startIP.equals(endIP))
            return 0;

        Long startIPLong = toNumeric(startIP);
        Long endIPLong = toNumeric(endIP);
        // The sign is the reverse of Comparable: -1 means start lies above end, and 1 means start
        // lies below end.
        if (startIPLong > endIPLong)
            return -1;
        else
            return 1;
    }

    /**
     * 
     * Converts IP address to long value.
     * 
     * @param ip, String IP address
     * @return Long value of IP address, 0 value on error
     */
    private Long toNumeric(String ip) {
        Scanner sc = null;
        // Stays 0 when the text has fewer than four parts or a part is not a number, because the
        // assignment below never completes. The error is logged, not thrown, so a caller sees such
        // input as the lowest address.
        Long l = 0L;
        try {
            sc = new Scanner(ip).useDelimiter("\\.");
            l = (sc.nextLong() << 24) + (sc.nextLong() << 16) + (sc.nextLong() << 8) + (sc.nextLong());
        } catch (Throwable t) {
            logger.error("Unable to convert IP address to long value: " + ip, t);
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
        return l;
    }
}
