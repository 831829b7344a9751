/*
 * Holds the plug-in's translatable message patterns as public static String fields that the
 * Eclipse NLS base class fills from a resource bundle. The static initializer calls reloadMessages
 * once when the class loads, so every field is set before other code reads it. Callers then format
 * a pattern with NLS.bind, as Activator and Console do with the plug-in and service messages.
 * bind(ModelApiException, String) works apart from the bundle: it maps a few model error codes to
 * fixed i18n label placeholders and otherwise hands back the caller's default.
 */
package com.ibm.servicestation.web.ui;

import com.ibm.servicestation.model.ModelApiException;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so that initializeMessages can assign the fields of this class by reflection; each
 * field name must equal a key in the bundle for it to receive text.
 */
public class Messages extends NLS
{
  static final String COPYRIGHT = "Examplesoft Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Examplesoft Ltd. 2011, 2022";

  /**
   * Base name of the message bundle that initializeMessages reads; changing it without renaming
   * the properties files breaks every lookup at once.
   */
  private static final String BUNDLE_NAME = "com.ibm.servicestation.web.ui.messages";

  // ---- Plugin messages ----
  public static String no_service;
  /**
   * Activator binds the four plug-in lifecycle patterns with a single argument, the bundle
   * symbolic name, so each of them can use only placeholder {0}.
   */
  public static String plugin_starting;
  public static String plugin_started;
  public static String plugin_stopping;
  /**
   * Activator logs this after super.stop has run, using the context passed into stop.
   */
  public static String plugin_stopped;
  public static String plugin_stop_error;
  public static String no_model_api_found;
  public static String no_config_admin_found;
  public static String no_mgmt_admin_found;
  public static String no_user_admin_found;
  public static String no_job_historian_found;
  public static String no_backup_service_found;
  public static String no_update_admin_found;
  public static String no_log_download_found;
  public static String unexpected_error;
  public static String service_updated;
  /**
   * Console binds this with two arguments, the service object and its component properties, and
   * service_deactivate with just the service object.
   */
  public static String service_activate;
  public static String service_deactivate;

  // ---- License Manager messages ----
  public static String license_file_read_error;

  // ---- Job messages ----
  public static String disco_job_error;
  public static String disco_runs_error;
  public static String inventory_cleanup_job_error;
  public static String restart_job_error;
  public static String coll_job_error;
  public static String coll_job_retry;
  public static String job_error;

  // ---- Scope Beans messages ----
  public static String scope_set_error;
  public static String scope_error;

  public static String scope_set_restriction_not_found;
  public static String scope_group_credential_label;
  public static String scope_group_scope_label;
  public static String scope_address_type;
  public static String scope_range_type;
  public static String scope_network_type;
  public static String scope_group_enabled;
  public static String scope_group_disabled;

  // ---- Main UI Messages ----
  public static String prodinfo_mode_linked;
  public static String prodinfo_mode_embedded;
  public static String prodinfo_mode_unknown;
  public static String job_hist_complete;
  public static String job_hist_running;
  public static String job_hist_scheduled;
  public static String job_hist_unknown;

  public static String summary_unexpected_error;
  public static String summary_task_name;

  // ---- Credential Beans messages ----
  public static String credentials_error;
  public static String main_unexpected_error;

  // ---- Shutdown/Restart Bean messages ----
  public static String shutdown_restart_requested;
  public static String shutdown_shutdown_requested;
  public static String shutdown_resume_requested;
  public static String shutdown_suspend_requested;
  public static String form_is_null;

  // ---- Backup/Restore Bean messages ----
  public static String backup_error;
  public static String backup_restore_error;

  // ---- Log Bean messages ----
  public static String log_error;

  // ---- Inventory Objects messages ----
  public static String inventory_objects_error;
  public static String inventory_object_error;

  // ---- Unknown Devices Bean messages ----
  public static String unknown_devices_error;
  public static String unknown_device_error;

  // ---- Authentication Status Bean messages ----
  public static String authentication_status_devices_error;
  public static String authentication_status_device_error;

  // ---- Security Bean messages ----
  public static String security_error;
  public static String security_missing_key_service;
  public static String security_no_public_key;
  public static String security_session_timeout_bad_value;

  // ---- Sensor Bean messages ----
  public static String sensors_error;

  // --- Notif Bean messages
  public static String notifs_error;

  // ---- Anchor Bean messages ----
  public static String anchor_error;

  // ---- Gateway Bean messages ----
  public static String gateway_error;
  public static String netroute_error;
  public static String netif_error;
  public static String netglobal_error;
  public static String netdns_error;
  public static String useracct_error;
  public static String usergrp_error;

  // ---- BundleBean messages ----
  public static String bundlebean_active;
  public static String bundlebean_installed;
  public static String bundlebean_resolved;
  public static String bundlebean_starting;
  public static String bundlebean_stopping;
  public static String bundlebean_uninstalled;
  public static String bundlebean_unknown;

  // ---- Network Tools messages ----
  public static String nettools_error;
  public static String nettools_command_failed;
  public static String nettools_command_failed2;
  public static String nettools_command;

  // ---- Props Bean messages ----
  public static String props_error;

  // ---- Slim Bean messages ----
  public static String slimdevice_error;
  public static String slimtask_error;
  public static String slimglobal_error;

  // ---- DB Bean messages ----
  public static String dbtools_rebuild_started;
  public static String dbtools_rebuild_failed_to_start;
  public static String dbtools_runstats_started;
  public static String dbtools_runstats_failed_to_start;
  public static String dbtools_reorg_started;
  public static String dbtools_reorg_failed_to_start;

  // ---- KeyConversionAdmin messages ----
  public static String keyconversion_success;
  public static String keyconversion_error;

  //---- Process Execution Service messages ----
  public static String processexecution_error;

  //---- Registration Bean messages ----
  public static String level1_discovery_enable;
  public static String mdc_discovery_enable;
  public static String sun_sw_discovery_enable;

  public static String last_modified_time;

  // --- Certificate Bean messages ---
  public static String certificate_missing_key_service;
  public static String certificate_error;
  public static String certificate_no_csr_file;

  // Static initializer
  static
  {
    // Runs once when the class is first loaded; since the fields are public and static, reading
    // any of them triggers this load and therefore the fill.
    reloadMessages();
  }

  /**
   * Binds the corresponding message to a specified ModelApiException.
   * @param e the exception whose error code selects the message.
   * @param defaultMessage the message returned for unknown error codes.
   * @return the i18n label of the message, or defaultMessage.
   */
  public static String bind(ModelApiException e, String defaultMessage)
  {
    // Only the error codes listed below get a label; for example code 12 returns the duplicate
    // scope set placeholder, while code 14 matches no case and reaches the default return. The
    // returned strings are literal ${i18n...} tokens and are not looked up in this class's bundle.
    // Passing a null exception throws NullPointerException here.
    switch( e.getErrorCode() ) {
    case 10:
      return "${i18n.labelErrorNoDiscoveryScopesDefined}";

    case 11:
      return "${i18n.labelErrorDuplicateAccessEntry}";

    case 12:
      return "${i18n.labelErrorDuplicateScopeSet}";

    case 13:
      return "${i18n.labelErrorDuplicateScope}";

    case 17:
      return "${i18n.labelErrorUnknownScope}";

    case 20:
      return "${i18n.labelErrorNotEmbedded}";
    }
    // Reached for every unmapped code, including the gaps 14 to 16, 18 and 19; defaultMessage is
    // returned as given, null included.
    return defaultMessage;
  }

  /**
   * Loads the message bundle.
   */
  public static void reloadMessages()
  {
    // Public so the fields can be filled again later; each call reassigns the fields from the
    // bundle named by BUNDLE_NAME.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
}
