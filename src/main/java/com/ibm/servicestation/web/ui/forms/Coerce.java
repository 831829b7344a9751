package com.ibm.servicestation.web.ui.forms;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class Coerce {
    static final String COPYRIGHT =
        "Northwind Confidential\n" +
        "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
        "(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

    /* Add an object of the given class to the end of the given list. */
    private static <T> void addObject(List<T> list, Object value, Class<T> clazz) {
        // A value that cannot be converted is not added; its stack trace is printed and the list
        // keeps its previous contents, so the result can be shorter than the input.
        try
        {
            list.add(toObject(value, clazz));
        }
        catch (NoSuchMethodException exc)
        {
            exc.printStackTrace();
        }
    }

    /* Coerce the given object to the specified class. */
    private static <T> T coerce(Object from, Class<T> toType) throws NoSuchMethodException {
        // If from is null, return null.
        if (from == null)
        {
            return null;
        }
        // If from is an instance of the specified class, return it as the specified class.
        if (toType.isInstance(from))
        {
            return toType.cast(from);
        }

        // from is not null and it's not an instance of the specified class. Strings are built with
        // String.valueOf. Otherwise look for a constructor that takes the from object as its
        // argument: on the wrapper class for primitive types, on the specified class itself for
        // other types, and use it to construct an instance that can be cast into the specified class.
        try
        {
            // Any failure in this block is swallowed and turned into the NoSuchMethodException
            // below. That includes a missing constructor or an exception thrown by the
            // constructor, such as a NumberFormatException for "abc" to Integer.
            Class<?> prim = null;
            Constructor<?> c = null;
            if (toType.isPrimitive())
            {
                prim = convertPrimitive(toType);
                c = prim.getDeclaredConstructor(from.getClass());
                @SuppressWarnings("unchecked")
                T result = (T)c.newInstance(from);
                return result;
            }
            else if (toType == String.class)
            {
                // String.valueOf uses the object's toString, so 42 becomes "42".
                return toType.cast(String.valueOf(from));
            }
            else
            {
                // getDeclaredConstructor needs an exact parameter type match; a constructor
                // declared for a supertype or interface of the value's class is not found. For
                // example, "42" to Integer works through the Integer(String) constructor.
                c = toType.getDeclaredConstructor(from.getClass());
                return toType.cast(c.newInstance(from));
            }
        }
        catch (Exception exc)
        {
        }

        // If the conversion fails, throw an exception.
        throw new NoSuchMethodException("Cannot convert " + from + " to " + toType);
    }

    /* Return a Class<?> for the given primitive class. */
    private static <T> Class<?> convertPrimitive(Class<T> clazz)
    {
        // Maps each of the eight primitive types to its wrapper class. Any other class, including
        // void, is returned unchanged.
        if (clazz == Integer.TYPE)
        {
            return Integer.class;
        }
        if (clazz == Boolean.TYPE)
        {
            return Boolean.class;
        }
        if (clazz == Long.TYPE)
        {
            return Long.class;
        }
        if (clazz == Character.TYPE)
        {
            return Character.class;
        }
        if (clazz == Byte.TYPE)
        {
            return Byte.class;
        }
        if (clazz == Short.TYPE)
        {
            return Short.class;
        }
        if (clazz == Float.TYPE)
        {
            return Float.class;
        }
        if (clazz == Double.TYPE)
        {
            return Double.class;
        }
        // Must be a non-primitive class.
        return clazz;
    }
    /* Coerce the given object into a list suitable for random access. The list can be empty if the
     * object has no values. Return null only if the given object is null. Values that cannot be
     * converted to the given class are skipped. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Object value, Class<T> clazz)
    {
        // Stays null only when value is null; otherwise a new list is always returned, possibly
        // empty.
        List<T> list = null;
        // Create a list from the object.
        if (value != null)
        {
            // Add list from an array.
            if (value instanceof Object[])
            {
                list = new ArrayList<T>();
                for (Object obj : (Object[])value)
                {
                    addObject(list, obj, clazz);
                }
            }
            // Add values from a collection.
            else if (value instanceof Iterable<?>)
            {
                list = new ArrayList<T>();
                for (Object obj : (Iterable<?>)value)
                {
                    addObject(list, obj, clazz);
                }
            }
            // Add values from an iterator.
            else if (value instanceof Iterator<?>)
            {
                // The iterator is consumed, so the caller cannot walk it again.
                list = new ArrayList<T>();
                for (Iterator<?> iter = (Iterator<?>)value; iter.hasNext();)
                {
                    addObject(list, iter.next(), clazz);
                }
            }
            // Add a single value.
            else
            {
                // Primitive arrays such as byte[] or int[] are not Object[], so they land here as
                // a single value.
                list = new ArrayList<T>();
                addObject(list, value, clazz);
            }
        }
        return list;
    }
    /* Coerce the given object to an object of the given class. Throw a NoSuchMethodException if
     * unable to cast the object. */
    public static <T> T toObject(Object value, Class<T> clazz) throws NoSuchMethodException {
        // An enum is converted by its name(), not toString(), so coercing a constant to String
        // gives its declared name.
        if (value instanceof Enum<?>) {
            Enum<?> e = (Enum<?>)value;
            value = e.name();
        }
        return coerce(value, clazz);
    }
    /* Coerce the given object to an object of the given class. If unable to cast the object, then
     * return the given default. */
    public static <T> T toObject(Object value, Class<T> clazz, T def) {
        // A null value yields null, not def, because coerce returns null before any conversion is
        // tried.
        try
        {
            return toObject(value, clazz);
        }
        catch (NoSuchMethodException exc)
        {
            return def;
        }
    }
    /* Return an enum based EnumSet based on the given object values that can be converted to the
     * given enum class. */
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> EnumSet<T> toEnumSet(Object value, Class<T> clazz) {
        // Returns null for a null value, unlike Field.getEnumSet, which always returns a set.
        // Strings that do not name a constant of clazz are skipped.
        EnumSet<T> set = null;
        if (value != null) {
            set = EnumSet.noneOf(clazz);
            for (String str : toList(value, String.class))
            {
                try
                {
                    // Enum.valueOf is case-sensitive and matches the declared constant name
                    // exactly.
                    set.add(Enum.valueOf(clazz, str));
                }
                catch (Exception exc)
                {
                }
            }
        }
        return set;
    }
}
