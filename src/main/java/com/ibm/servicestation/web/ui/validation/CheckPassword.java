/*
 * validate applies three checks in order: a minimum length of 8, no ';' or '/', and a mix of cased
 * letters and other characters. A length failure and a mix failure return the same message key,
 * bound with the minimum. validateInvalidChars and validateUserName are separate checks that
 * callers invoke on their own.
 */
package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

public class CheckPassword extends InputValidator
{
    static final String COPYRIGHT = "IBM Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0"
            + "\n(C) Copyright IBM Corp. 2011, 2022";

    private final static CheckPassword instance = new CheckPassword();

    /* the minimum password length */
    private static final int MIN_PASSWORD_CHARS = 8;

    /**
     * String.matches must match the whole string, so the .* on each side lets it find ';' or '/'
     * anywhere, as in "abc/defgh".
     */
    private static final String REGEX_BAD_CHARS = ".*(;|\\/).*";

    /* internationalized error messages */
    private final static String I18N_BAD_PASSWORD =
            "passwordValidationInvalid";

    private static final String BAD_PASSWORD_ILLEGAL_CHARACTER_PASSWORD =
            "passwordValidationIllegalCharactersPassword";
    
    private static final String BAD_PASSWORD_ILLEGAL_CHARACTER =
            "passwordValidationIllegalCharacters";
    
    private static final String BAD_PASSWORD_USERNAME =
            "passwordValidationUsernameInPassword";

    public static CheckPassword instance()
    {
        return instance;
    }

    /**
     * Check for a required password that has at least 8 characters, contains
     * no ';' or '/', and contains at least one uppercase or lowercase letter
     * as well as at least one other character.
     */
    @Override
    public String validate(String pw, Locale locale, IWebContext ctx)
    {
        /* first check that length of password >= some minimum required */
        if (pw == null || pw.length() < MIN_PASSWORD_CHARS)
        {
            // A null password or one shorter than 8, such as "abc12", gets the message with 8 as
            // its argument.
            return ctx.bind(I18N_BAD_PASSWORD, MIN_PASSWORD_CHARS);
        }

        if (pw.matches(REGEX_BAD_CHARS))
        {
            return ctx.bind(BAD_PASSWORD_ILLEGAL_CHARACTER_PASSWORD);
        }

        boolean alpha = false;
        boolean nonalpha = false;
        int sz = pw.length();
        for (int i = 0; i < sz; i++)
        {
            char c = pw.charAt(i);
            // A character counts as a letter only if it is cased. Digits, punctuation, spaces and
            // uncased letters count as other characters. So "password" is rejected, and
            // "password1" is accepted.
            if (Character.isUpperCase(c) || Character.isLowerCase(c))
            {
                alpha = true;
            }
            else
            {
                nonalpha = true;
            }
        }

        if (alpha && nonalpha)
        {
            return null;
        }
        else
        {
            return (ctx.bind(I18N_BAD_PASSWORD, MIN_PASSWORD_CHARS));
        }
    }

    public String validateInvalidChars(String pw, IWebContext ctx)
    {
        // Unlike validateUserName, a null password is not reported here.
        if (pw == null)
        {
            return null;
        }
        if (pw.matches(REGEX_BAD_CHARS))
        {
            return ctx.bind(BAD_PASSWORD_ILLEGAL_CHARACTER);
        }
        return null;
    }

    public String validateUserName(String username, String pw, IWebContext ctx)
    {
        if (pw == null)
        {
            return ctx.bind(I18N_BAD_PASSWORD, MIN_PASSWORD_CHARS);
        }
        // This is a case-sensitive substring test, so user "Admin" with password "myadmin99"
        // passes. username must not be null, since String.contains throws on null.
        if (pw.contains(username))
        {
            return ctx.bind(BAD_PASSWORD_USERNAME);
        }
        return null;
    }
}
