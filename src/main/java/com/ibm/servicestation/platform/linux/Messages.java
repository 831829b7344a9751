/*
 * Message strings for the Linux platform plugin. Eclipse NLS fills each public static String field
 * from the key of the same name in the messages properties bundle, once in the static initializer
 * and again on each reloadMessages call. Callers format the texts with NLS.bind, as Activator does
 * with the plugin_* messages and the bundle's symbolic name.
 */
package com.ibm.servicestation.platform.linux;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	static final String COPYRIGHT = //
			"Acme Confidential\n" + //
					"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
					"(C) Copyright Acme Corp. 2011, 2022";

	/**
	 * A base name, not a path: NLS loads messages.properties from this package, with locale
	 * variants where they exist.
	 */
	private static final String BUNDLE_NAME = "com.ibm.servicestation.platform.linux.messages";

	/**
	 * Each field name must equal a key in the bundle; NLS fills a field whose key is missing with
	 * a missing-message text rather than leaving it null.
	 */
	public static String no_service;
	public static String plugin_starting;
	public static String plugin_started;
	public static String plugin_stopping;
	public static String plugin_stopped;
	public static String plugin_stop_error;


	/**
	 * Service lifecycle texts, kept apart from the plugin lifecycle texts above.
	 */
	public static String service_updated;
	public static String service_activate;
	public static String service_deactivate;


	public static String usage;

	// General status
	public static String health_ok;
	/**
	 * Health texts that report state, such as DHCP against static addressing, are expected to
	 * carry NLS.bind placeholders for their values.
	 */
	public static String health_network_not_configured;
	public static String health_clock_not_configured;
	public static String health_hostname;
	public static String health_dhcp_ip;
	public static String health_static_ip;
	public static String health_network_error;

	// Time
	public static String health_local_time;
	public static String health_internet_time;
	public static String health_timezone;
	public static String health_detected_timezone;
	public static String health_dst_config;
	public static String health_dst_automatic;
	public static String health_dst_manual;

	// Setup
	public static String setup_file_updated;
	/**
	 * setup_file_updated and setup_file_updated2 are separate keys, so each needs its own entry in
	 * the properties file.
	 */
	public static String setup_file_updated2;
	public static String setup_write_error;
	public static String setup_read_error;
	public static String setup_command_error;
	public static String setup_file_not_found;
	public static String setup_file_header;

	// Shell access through ssh
	public static String ssh_console_header;
	/**
	 * The ssh texts cover key generation, deletion, renaming and recovery of key files, in paired
	 * success and failure forms.
	 */
	public static String ssh_console_key_delete;
	public static String ssh_console_info;
	public static String ssh_command_begin;
	public static String ssh_command_error;
	public static String ssh_command_end;
	public static String ssh_pubkey_info;
	public static String ssh_privkey_info;
	public static String ssh_gen_begin;
	public static String ssh_gen_end_created;
	public static String ssh_gen_end_overwrite;
	public static String ssh_gen_end_not_created;
	public static String ssh_gen_key_exists;
	public static String ssh_gen_key_not_exists;
	public static String ssh_gen_error;
	public static String ssh_stored_error;
	public static String ssh_keys_deleted;
	public static String ssh_keys_not_deleted;
	public static String ssh_public_key_file;
	public static String ssh_private_key_file;
	public static String ssh_file_renamed;
	public static String ssh_file_not_renamed;
	public static String ssh_file_deleted;
	public static String ssh_file_recovered;
	public static String ssh_file_not_recovered;

	// Restore
	public static String restore_prepare_begin;
	/**
	 * Restore runs in prepare, commit and rollback phases, each with begin, error and end texts.
	 */
	public static String restore_prepare_error;
	public static String restore_prepare_end;
	public static String restore_prepare_missing_entry;
	public static String restore_commit_begin;
	public static String restore_commit_error;
	public static String restore_commit_end;
	public static String restore_commit_nothing;
	public static String restore_rollback_begin;
	public static String restore_rollback_error;
	public static String restore_rollback_end;

	// Backup
	public static String backup_record_begin;
	/**
	 * Backup texts cover recording and copying, with per-file texts for directory copies.
	 */
	public static String backup_record_error;
	public static String backup_record_end;
	public static String backup_copy_local_begin;
	public static String backup_copy_local_error;
	public static String backup_copy_local_end;
	public static String backup_copy_dir_begin;
	public static String backup_copy_dir_end;
	public static String backup_copy_dir_file;
	public static String backup_copy_dir_file_error;



	// Utility commands
	public static String chown_command_begin;
	/**
	 * Each utility command has begin, error and end texts.
	 */
	public static String chown_command_error;
	public static String chown_command_end;

	public static String chgrp_command_begin;
	public static String chgrp_command_error;
	public static String chgrp_command_end;



	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	// This can be called to force loading of changed messages
	public static void reloadMessages() {
		// Runs the same loading as the static initializer, so edited property values replace the
		// current field values.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
