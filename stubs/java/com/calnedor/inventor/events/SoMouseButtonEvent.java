// Stand-in for the renderer's mouse button event: only the button constants the input events carry.
package com.calnedor.inventor.events;

import com.calnedor.inventor.IntegerValuedEnum;
import com.calnedor.inventor.IntegerValuedEnumHelper;

public class SoMouseButtonEvent
{
    public enum Buttons implements IntegerValuedEnum
    {
        ANY, BUTTON1, BUTTON2, BUTTON3, BUTTON4, BUTTON5;

        @Override
        public int getValue()
        {
            return ordinal();
        }

        public static Buttons valueOf(int value)
        {
            return IntegerValuedEnumHelper.fromIntValue(Buttons.class, value);
        }
    }
}
