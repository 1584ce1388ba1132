// Stand-in for the runtime helper converting IntegerValuedEnum constants and sets to native ints.
package com.calnedor.inventor;

import java.util.EnumSet;

public final class IntegerValuedEnumHelper
{
    private IntegerValuedEnumHelper()
    {
    }

    /** The constant carrying value, else null. */
    public static <E extends Enum<E> & IntegerValuedEnum> E fromIntValue(Class<E> type, int value)
    {
        for (E e : type.getEnumConstants())
            if (e.getValue() == value)
                return e;
        return null;
    }

    /** Each non-zero constant whose bits all lie in value. */
    public static <E extends Enum<E> & IntegerValuedEnum> EnumSet<E> enumSetOf(Class<E> type, int value)
    {
        EnumSet<E> set = EnumSet.noneOf(type);
        for (E e : type.getEnumConstants())
            if (e.getValue() != 0 && (e.getValue() & value) == e.getValue())
                set.add(e);
        return set;
    }

    /** The values of the set OR-ed. */
    public static <E extends Enum<E> & IntegerValuedEnum> int valueOf(EnumSet<E> set)
    {
        int value = 0;
        for (E e : set)
            value |= e.getValue();
        return value;
    }
}
