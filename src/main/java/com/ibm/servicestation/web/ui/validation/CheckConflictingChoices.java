package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks that a multiple choice holds at most one of a set of choices that exclude each other. Both
 * the conflicting choices and the value are comma-separated lists.
 */
public class CheckConflictingChoices extends InputValidator
{
	/* internationalized error messages */
	private static final String I18N_CONFLICT = "conflictingChoicesValidationConflict"; //$NON-NLS-1$

	private static final String SEPARATOR = ","; //$NON-NLS-1$

	/**
	 * A LinkedHashSet keeps the configured order for the getter and drops duplicates.
	 */
	private final Set<String> conflictingChoices = new LinkedHashSet<>();

	/**
	 * Returns the choices that exclude each other, comma-separated.
	 */
	public String getConflictingChoices()
	{
		// Gives the normalised list, e.g. " a, b ,a" was stored as "a,b".
		return String.join(SEPARATOR, conflictingChoices);
	}

	/**
	 * Sets the choices that exclude each other, comma-separated; blanks around them are ignored.
	 */
	public void setConflictingChoices(String csv)
	{
		// Replaces the choices rather than adding to them.
		conflictingChoices.clear();
		conflictingChoices.addAll(split(csv));
	}

	/**
	 * A null value passes. The message names the conflicting choices found, comma-separated.
	 */
	@Override
	public String validate(String value, Locale locale, IWebContext ctx)
	{
		List<String> found = new ArrayList<>();
		// found keeps each conflicting choice once, in the order it appears. For example, choices
		// "a,b,c" and value "b,x,a,b" give "b, a" and fail. Matching is case-sensitive.
		for (String choice : split(value))
		{
			if (conflictingChoices.contains(choice) && !found.contains(choice))
			{
				found.add(choice);
			}
		}
		// A single conflicting choice, even if repeated, passes.
		if (found.size() > 1)
		{
			return ctx.bind(I18N_CONFLICT, String.join(", ", found)); //$NON-NLS-1$
		}
		return null;
	}

	private static List<String> split(String csv)
	{
		List<String> list = new ArrayList<>();
		if (csv != null)
		{
			for (String s : csv.split(SEPARATOR))
			{
				// Skips empty entries such as the one in "a,,b" and entries that are only blanks.
				if (!s.trim().isEmpty())
				{
					list.add(s.trim());
				}
			}
		}
		return list;
	}
}
