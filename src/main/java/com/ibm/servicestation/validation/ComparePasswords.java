package com.ibm.servicestation.validation;

/**
 * Checks that a password confirmation matches the password; the same check as
 * {@link com.ibm.servicestation.web.ui.validation.ComparePasswords}.
 */
public class ComparePasswords extends com.ibm.servicestation.web.ui.validation.ComparePasswords {
}
