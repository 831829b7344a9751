/*
 * Turns one AuthenticationStatusProcessor.IpEndpoint into display strings for a status page. The
 * constructor copies and formats the endpoint's fields at once. When detailsFlag is DETAILS, it
 * also opens a ModelApiHelper to find the password change date of the successful credential and
 * the names of every scope set with an element that covers the endpoint's address. The helper is
 * closed in a finally block. The getters only return the stored strings; credentialChangeDate_ and
 * deviceScopes_ stay null when details are off or nothing matches.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.utils.IPUtils;
import com.ibm.servicestation.web.ui.utils.AuthenticationStatusProcessor;

import java.lang.invoke.MethodHandles;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AuthenticationStatusBean {

    /** Copyright notice. */
    static final String COPYRIGHT = "Contoso Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Contoso Corp. 2011, 2022"; //$NON-NLS-1$

    /** Common logging. */
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private String ipAddress_;
    private String lastAttempted_;
    private String lastSuccessful_;
    private String portsOpen_;
    private String successfulCredential_;
    private String applicableCredentials_;
    private String credentialChangeDate_;
    private String deviceScopes_;
    
    /**
     * Values for the constructor's detailsFlag; only DETAILS triggers the model lookups and the
     * helper open and close they need.
     */
    public static final boolean NO_DETAILS = false;
    public static final boolean DETAILS = true;

    public AuthenticationStatusBean(AuthenticationStatusProcessor.IpEndpoint endpoint, boolean detailsFlag) {

        ipAddress_ = endpoint.getIpAddress();
        lastAttempted_ = convertTimeStamp(endpoint.getLastAttempt());
        // An empty last-successful value is kept as an empty string without being parsed, so
        // endpoints that never succeeded do not log a parse error.
        if (endpoint.getLastSuccessful().length() > 0) lastSuccessful_ = convertTimeStamp(endpoint.getLastSuccessful());
        else lastSuccessful_ = "";
        portsOpen_ = endpoint.getPortsOpen();
        successfulCredential_ = endpoint.getSuccessfulCredential();
        
        StringBuilder sb = new StringBuilder();
        // Joins the credentials with ", ", so a, b and c give "a, b, c" and zero credentials give
        // an empty string.
        for (int i=0; i < endpoint.numberOfApplicableCredentials(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(endpoint.getApplicableCredentials(i));
        }
        applicableCredentials_ = sb.toString();

        if (detailsFlag == DETAILS) {
            
            ModelApiHelper api = new ModelApiHelper();

            // The helper is opened before either lookup and closed by the outer finally, even when
            // a lookup throws.
            api.open();
            try {
                // Each lookup has its own catch, so failing to read access entries still lets the
                // scope matching below run.
                try {
                    List<AccessEntry> entries = api.getAccessEntries();
                    for (AccessEntry entry : entries) {
                        // The first entry whose name equals the successful credential wins. Its
                        // value is converted to a Long and formatted as epoch milliseconds.
                        if (entry.getName().equals(successfulCredential_)) {
                            credentialChangeDate_ = convertTimeStamp(Long.valueOf(entry.getPasswordLastchanged()));
                            break;
                        }
                    }
                } catch (Throwable t) {
                    logger.error("Unable to access credential information", t);
                }

                try {
                    List<ScopeSet> sets = api.getScopeSets(true);
                    for (ScopeSet set: sets) {

                        String scopeSetName = set.getName();
                        List<ScopeElement> scopeElements = set.getScopeElements();

                        if (scopeElements == null) {
                            continue;
                        }

                        // Each match breaks out of this inner loop, so a scope set is added at
                        // most once even if several of its elements cover the address.
                        for (ScopeElement scope: scopeElements) {

                            logger.debug("scope element: " + scope.toString());

                            if ( scope instanceof IpAddressScope ) {

                                IpAddressScope ipAddressScope = (IpAddressScope)scope;
                                if (ipAddress_.equals(ipAddressScope.getIpAddress())) {
                                    addDeviceScope(scopeSetName);
                                    break;
                                }

                            } else if ( scope instanceof IpRangeScope ) {

                                IpRangeScope ipRangeScope = (IpRangeScope)scope;
                                String startRange = ipRangeScope.getStart();
                                String endRange = ipRangeScope.getEnd();
                                long thisIpAddress = IPUtils.ipToLong(ipAddress_);
                                long startRangeNumber = IPUtils.ipToLong(startRange);
                                long endRangeNumber = IPUtils.ipToLong(endRange);

                                if ((thisIpAddress >= startRangeNumber) &&
                                        (thisIpAddress <= endRangeNumber)) {
                                    addDeviceScope(scopeSetName);
                                    break;
                                }

                            } else if ( scope instanceof IpNetworkScope )   {

                                IpNetworkScope ipNetworkScope = (IpNetworkScope)scope;
                                String subnetMask = ipNetworkScope.getSubnetMask();
                                String networkAddress = ipNetworkScope.getIpAddress();
                                long thisIpAddress = IPUtils.ipToLong(ipAddress_);
                                long subnetMaskNumber = IPUtils.ipToLong(subnetMask);
                                long networkAddressNumber = IPUtils.ipToLong(networkAddress);

                                if ((networkAddressNumber & subnetMaskNumber) == (thisIpAddress & subnetMaskNumber)) {
                                    addDeviceScope(scopeSetName);
                                    break;
                                }

                            } else {
                                // Unrecognised element types are only logged; matching goes on
                                // with the next element.
                                logger.error("Unknown scope type: " + scope.toString());
                            }

                        }
                    }
                } catch (Throwable t) {
                    logger.error("Unable to access credential information", t);
                }
            } finally {
                api.close();
            }
        }
    }

    public String getIpAddress() {
        return ipAddress_;
    }

    public String getLastAttempted() {
        return lastAttempted_;
    }

    public String getLastSuccessful() {
        return lastSuccessful_;
    }

    public String getPortsOpen() {
        return portsOpen_;
    }

    public String getSuccessfulCredential() {
        return successfulCredential_;
    }

    public String getApplicableCredentials() {
        return applicableCredentials_;
    }

    public String getCredentialChangeDate() {
        return credentialChangeDate_;
    }

    public String getDeviceScopes() {
        return deviceScopes_;
    }

    /**
     * The first match sets the list and later ones append, so "Lab" then "Prod" gives "Lab, Prod".
     */
    private void addDeviceScope(String scopeSetName) {
        if ((deviceScopes_ == null) || (deviceScopes_.length() == 0))
            deviceScopes_ = scopeSetName;
        else
            deviceScopes_ += ", " + scopeSetName;
    }

    /**
     * Expects a 14-digit yyyyMMddHHmmss string and renders it as a short localized date with a
     * long time. A string that does not parse is logged and yields an empty string.
     */
    private String convertTimeStamp(String timeStamp) {
        String formattedDate = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            java.util.Date d = dateFormat.parse(timeStamp);
            formattedDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(d);
        } catch (ParseException e) {
            logger.error("Unable to parse date: " + timeStamp, e);
        }
        return formattedDate;
    }
    
    /**
     * Treats the value as milliseconds since the epoch and uses the same short-date, long-time
     * style as the string overload.
     */
    private String convertTimeStamp(Long millis) {
        java.util.Date d = new Date(millis.longValue());
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(d);

    }


}
