/*
 * Manages one RSA key pair for a fixed user under that user's .ssh/tsa directory. It is exposed as
 * a service with an activate/deactivate lifecycle and two console commands. activate must run
 * first: it sets the alive flag that the public methods check and builds the console help.
 * generate backs up an existing pair into /home/tsa, has ssh-keygen write a new pair there, and
 * moves it into place with root rights. On failure it restores the backup and throws; on success
 * it writes an audit record. Most file checks, copies, moves and removals go through root-backed
 * FileHelper calls, and the public entry points synchronize on the instance.
 */
package com.ibm.servicestation.platform.linux.internal.ssh;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Messages;
import com.ibm.servicestation.ssh.ISshServerKey;
import com.ibm.servicestation.utils.ConsoleInfo;
import com.ibm.servicestation.utils.FileHelper;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class SshServerKey implements ISshServerKey, CommandProvider {

    static final String COPYRIGHT = "Acme Confidential\n" //$NON-NLS-1$
            + "Technical Support Appliance Version 2 Release 11 Modification 0\n" //$NON-NLS-1$
            + "(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

    private static final String DEFAULT_KEY_TYPE = "rsa"; //$NON-NLS-1$
    /**
     * Fills the {0} slot of the path templates and is also the owner and group given to freshly
     * generated key files.
     */
    private static final String DEFAULT_USER = "taddmusr"; //$NON-NLS-1$
    /**
     * Owner read/write only, applied to both the private and the public key before they are moved
     * into place.
     */
    private static final String SSH_KEY_FILE_PERMISSION = "600"; //$NON-NLS-1$

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Staging directory: ssh-keygen writes the new pair here, and backups of the old pair are kept
     * here as <name>.bak.
     */
    private static final String TSA_HOME = "/home/tsa"; //$NON-NLS-1$

    private static final String SSH_DIR = "/home/{0}/.ssh/tsa"; //$NON-NLS-1$
    /**
     * With the defaults the private template binds to /home/taddmusr/.ssh/tsa/id_rsa, and the
     * public template adds .pub to that.
     */
    private static final String SSH_PRIVATE_KEY = "/home/{0}/.ssh/tsa/id_{1}"; //$NON-NLS-1$
    private static final String SSH_PUBLIC_KEY = "/home/{0}/.ssh/tsa/id_{1}.pub"; //$NON-NLS-1$
    private static final String BAKUP_EXTENSION = ".bak"; //$NON-NLS-1$

    /**
     * Set by activate and cleared by deactivate; checkAlive reads it to refuse service calls
     * outside the active lifecycle.
     */
    private boolean alive_;

    /**
     * Built in activate, so getHelp relies on activation having run.
     */
    private ConsoleInfo console_;

    /**
     * Console command that prints both key paths and whether each exists, checked with root
     * rights.
     */
    public synchronized void _sshinfo(CommandInterpreter ci) throws Exception {
        String publicKeyFilePath = getPublicKeyFile().getPath();
        String privateKeyFilePath = getPrivateKeyFile().getPath();
        ci.println(NLS.bind(Messages.ssh_pubkey_info, publicKeyFilePath, FileHelper.existsUsingRoot(publicKeyFilePath)));
        ci.println(NLS.bind(Messages.ssh_privkey_info, privateKeyFilePath, FileHelper.existsUsingRoot(privateKeyFilePath)));
    }

    /**
     * Deletes the keys only when the first argument is exactly "yes"; a missing or different
     * argument prints usage instead.
     */
    public synchronized void _sshkeyd(CommandInterpreter ci) throws Exception {

        String answer = ci.nextArgument();
        if ("yes".equals(answer)) { //$NON-NLS-1$

            String publicKeyFilePath = getPublicKeyFile().getPath();
            String privateKeyFilePath = getPrivateKeyFile().getPath();
            ci.println(NLS.bind(Messages.ssh_pubkey_info, publicKeyFilePath, FileHelper.existsUsingRoot(publicKeyFilePath)));
            ci.println(NLS.bind(Messages.ssh_privkey_info, privateKeyFilePath, FileHelper.existsUsingRoot(privateKeyFilePath)));

            // The two files are removed one by one, and existence is re-checked afterwards because
            // the remove calls report nothing here.
            FileHelper.removeUsingRoot(privateKeyFilePath);
            FileHelper.removeUsingRoot(publicKeyFilePath);

            //Check if the files were deleted
            if (FileHelper.existsUsingRoot(privateKeyFilePath) || FileHelper.existsUsingRoot(publicKeyFilePath)) {
                ci.println(Messages.ssh_keys_not_deleted);
            } else {
                ci.println(Messages.ssh_keys_deleted);
            }
        } else {
            // print usage message
            ci.println(NLS.bind(Messages.usage, Messages.ssh_console_key_delete));
        }
    }

    /**
     * Registers the two console commands with their help texts; the command names must match the
     * _sshinfo and _sshkeyd method names after the underscore.
     */
    protected synchronized void activate(ComponentContext ctx) {
        // initialize bundle
        alive_ = true;

        console_ = new ConsoleInfo();
        console_.setCaption(Messages.ssh_console_header);
        console_.addCommand("sshinfo", Messages.ssh_console_info); //$NON-NLS-1$
        console_.addCommand("sshkeyd", Messages.ssh_console_key_delete); //$NON-NLS-1$
    }

    /**
     * Throws IllegalStateException when the service is not active, before any file is touched.
     */
    protected final void checkAlive() {
        if (!alive_) {
            throw new IllegalStateException(NLS.bind(Messages.no_service, getClass().getSimpleName()));
        }
    }

    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        }

        // deinitialize bundle
        alive_ = false;
    }

    /**
     * Generate SSH server key and store it.
     */
    public synchronized void generate(String passphrase) throws IOException {
        checkAlive();
        if (logger.isDebugEnabled()) {
            logger.debug(Messages.ssh_gen_begin);
        }

        File sshKeyPublicFile = getPublicKeyFile();
        File sshKeyPrivateFile = getPrivateKeyFile();

        // Only the public key's presence decides whether backup, backup removal or restore happen
        // later.
        boolean oldFilesExist = FileHelper.existsUsingRoot(sshKeyPublicFile.getPath());
        if (oldFilesExist) {
            backupKeyFiles();
        }

        if (logger.isDebugEnabled()) {
            String msg = oldFilesExist ? Messages.ssh_gen_key_exists : Messages.ssh_gen_key_not_exists;
            logger.debug(NLS.bind(msg, sshKeyPublicFile));
        }

        // Example: the private name id_rsa gives /home/tsa/id_rsa, and ssh-keygen writes the
        // public key beside it as id_rsa.pub, which is the second path.
        File sshKeyTsaPrivateFile = new File(TSA_HOME + File.separator + sshKeyPrivateFile.getName());
        File sshKeyTsaPublicFile = new File(TSA_HOME + File.separator + sshKeyPublicFile.getName());

        // Stale staging files are removed so ssh-keygen does not meet an existing target and the
        // existence checks below only see fresh output.
        sshKeyTsaPrivateFile.delete();
        sshKeyTsaPublicFile.delete();

        if (logger.isDebugEnabled()) {
            // The passphrase is masked as *** in the logged command.
            String cmdDebug = "/usr/bin/ssh-keygen -t rsa -f " + sshKeyPrivateFile.getPath() + " -N ***";
            logger.debug(NLS.bind(Messages.ssh_command_begin, "{" + cmdDebug + "}"));
        }

        StringBuilder commandOutput = new StringBuilder();
        int rc;
        try {
            // Arguments go as a list, so the passphrase is a single argument with no shell
            // parsing; an IOException is turned into rc -1 with its message kept as output.
            rc = runCommand(commandOutput, "/usr/bin/ssh-keygen", "-t", "rsa", "-f", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    sshKeyTsaPrivateFile.getPath(), "-N", passphrase); //$NON-NLS-1$
        } catch (IOException e) {
            commandOutput.append(e.getMessage());
            rc = -1;
        }

        boolean moveSuccess = false;
        // Moves happen only when ssh-keygen exited 0 and both staged files exist. Owner and mode
        // are set while the files are still in staging, and the public key moves only after the
        // private one succeeded.
        if (rc == 0 && sshKeyTsaPrivateFile.exists() && sshKeyTsaPublicFile.exists()) {
            FileHelper.changeOwner(sshKeyTsaPrivateFile.getPath(), DEFAULT_USER, DEFAULT_USER);
            FileHelper.chmod(sshKeyTsaPrivateFile.getPath(), SSH_KEY_FILE_PERMISSION);
            // FileHelper calls in this class pass the destination first and the source second.
            moveSuccess = FileHelper.moveUsingRoot(sshKeyPrivateFile.getPath(), sshKeyTsaPrivateFile.getPath());

            if (moveSuccess) {
                FileHelper.changeOwner(sshKeyTsaPublicFile.getPath(), DEFAULT_USER, DEFAULT_USER);
                FileHelper.chmod(sshKeyTsaPublicFile.getPath(), SSH_KEY_FILE_PERMISSION);
                moveSuccess = FileHelper.moveUsingRoot(sshKeyPublicFile.getPath(), sshKeyTsaPublicFile.getPath());
            }
        } else if (rc != 0) {
            // A zero exit with missing staged files skips this error log but still fails below
            // because moveSuccess stays false.
            logger.error(NLS.bind(Messages.ssh_command_error, commandOutput.toString()));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.ssh_command_end, rc));
        }

        // On success, backups are removed if old keys existed. On any failure, backups are
        // restored if they exist and an IOException is thrown. Success without old keys falls
        // through.
        if (rc == 0 && moveSuccess && oldFilesExist ) {
            removeBackupFiles();
        } else if (rc != 0 || !moveSuccess) {
            logger.debug(Messages.ssh_gen_end_not_created);
            if (oldFilesExist) {
                restoreKeyFiles();
            }
            throw new IOException(Messages.ssh_gen_error);
        }

        String msg = Messages.ssh_gen_end_created;
        // The audit label and debug message record whether an existing pair was overwritten.
        String labelMsg = "labelAuditSshServerKeyGenSuccess"; //$NLS-labelAuditSshServerKeyGenSuccess-1$
        if (oldFilesExist) {
            msg = Messages.ssh_gen_end_overwrite;
            labelMsg = "labelAuditSshServerKeyGenSuccessOverwrite"; //$NLS-labelAuditSshServerKeyGenSuccessOverwrite-1$
        }
        logger.debug(msg);

        // Log user action to audit logs
        AuditLogRecord rec = new AuditLogRecord(0, labelMsg, new Object[] { USER_THREAD_LOCAL.get() }); //$NON-NLS-1$
        // The record carries the value held in USER_THREAD_LOCAL for the calling thread.
        AuditLog.instance().log(rec);
    }

    @Override
    public String getHelp() {
        // Delegates to the console help built in activate.
        return console_.getHelp();
    }

    /**
     * Merges stderr into stdout and reads the output to the end before waiting, so a full pipe
     * cannot stall the child; returns the exit code.
     */
    private static int runCommand(StringBuilder output, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * Binds {0} to the default user and {1} to the key type; for example SSH_PUBLIC_KEY becomes
     * /home/taddmusr/.ssh/tsa/id_rsa.pub.
     */
    private File getKeyFile(String template) {
        return new File(NLS.bind(template, DEFAULT_USER, DEFAULT_KEY_TYPE));
    }

    /**
     * Get SSH private key file.
     */
    public File getPrivateKeyFile() {
        File privf = getKeyFile(SSH_PRIVATE_KEY);
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.ssh_private_key_file, privf));
        }
        return privf;
    }

    /**
     * Get SSH public key contents, or null if no key is stored.
     */
    public synchronized byte[] getPublicKey() throws IOException {
        // Returns null, not an empty array, when no public key is stored.
        checkAlive();

        File pubf = getPublicKeyFile();
        File tmpFile = null;
        if (FileHelper.existsUsingRoot(pubf.getPath())) {
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream();
                // The key is copied with root rights into a temp file that this process then reads
                // into memory; the finally block deletes the temp file even when the copy fails.
                tmpFile = File.createTempFile("tmp","keyFile");
                FileHelper.copyUsingRoot(tmpFile.getPath(), pubf.getPath());
                FileHelper.copy(stream, tmpFile);
                return stream.toByteArray();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ignoredException) {
                }
                
                if(tmpFile != null) {
                	tmpFile.delete();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Get SSH public key file.
     */
    private File getPublicKeyFile() {
        File pubf = getKeyFile(SSH_PUBLIC_KEY);
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.ssh_public_key_file, pubf));
        }
        return pubf;
    }

    /**
     * Does this server have configured a SSH key?
     */
    public synchronized boolean isStored() {
        // The public key's existence alone counts as stored; a SecurityException is logged with
        // the path and rethrown.
        checkAlive();
        File pubf = getPublicKeyFile();
        try {
            return FileHelper.existsUsingRoot(pubf.getPath());
        } catch (SecurityException e) {
            logger.error(NLS.bind(Messages.ssh_stored_error, pubf, e), e);
            throw e;
        }
    }

    /** Gets ssh key files and moves them to <path_tsa_home>/<file_name>.bak */
    private void backupKeyFiles() {

        String pubKeyPath = getPublicKeyFile().getPath();
        String privKeyPath = getPrivateKeyFile().getPath();
        // Example: id_rsa.pub is backed up as /home/tsa/id_rsa.pub.bak.
        String pubKeyPathBak = TSA_HOME + File.separator + getPublicKeyFile().getName() + BAKUP_EXTENSION;
        String privKeyPathBak = TSA_HOME + File.separator + getPrivateKeyFile().getName() + BAKUP_EXTENSION;

        // Each file moves only if present, so a missing private key does not stop the public one
        // from being backed up.
        if (FileHelper.existsUsingRoot(pubKeyPath)) {
            FileHelper.moveUsingRoot(pubKeyPathBak, pubKeyPath);
        }
        if (FileHelper.existsUsingRoot(privKeyPath)) {
            FileHelper.moveUsingRoot(privKeyPathBak, privKeyPath);
        }
    }

    /** Removes the ssh key files from <path_tsa_home>/<file_name>.bak */
    private void removeBackupFiles() {

        String pubKeyPathBak = TSA_HOME + File.separator + getPublicKeyFile().getName() + BAKUP_EXTENSION;
        String privKeyPathBak = TSA_HOME + File.separator + getPrivateKeyFile().getName() + BAKUP_EXTENSION;

        // Each backup is removed only if present, matching a backup where one of the two files was
        // absent.
        if (FileHelper.existsUsingRoot(pubKeyPathBak)) {
            FileHelper.removeUsingRoot(pubKeyPathBak);
        }
        if (FileHelper.existsUsingRoot(privKeyPathBak)) {
            FileHelper.removeUsingRoot(privKeyPathBak);
        }
    }

    /** Move the backed key files to the ssh dir */
    private void restoreKeyFiles() {

        File pubKeyPath = getPublicKeyFile();
        File privKeyPath = getPrivateKeyFile();
        String pubKeyPathBak = TSA_HOME + File.separator + pubKeyPath.getName() + BAKUP_EXTENSION;
        String privKeyPathBak = TSA_HOME + File.separator + privKeyPath.getName() + BAKUP_EXTENSION;

        // Moves each backup back over its key path, reversing backupKeyFiles for whichever backups
        // exist.
        if (FileHelper.existsUsingRoot(pubKeyPathBak)) {
            FileHelper.moveUsingRoot(pubKeyPath.getPath(), pubKeyPathBak);
        }
        if (FileHelper.existsUsingRoot(privKeyPathBak)) {
            FileHelper.moveUsingRoot(privKeyPath.getPath(), privKeyPathBak);
        }
    }

    @Override
    public String toString() {
        return String.format("SshServerKey []"); //$NON-NLS-1$
    }
}
