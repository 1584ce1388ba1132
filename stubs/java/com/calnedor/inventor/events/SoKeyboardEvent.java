// Stand-in for the renderer's keyboard event: only the key constants the input events carry.
package com.calnedor.inventor.events;

import com.calnedor.inventor.IntegerValuedEnum;
import com.calnedor.inventor.IntegerValuedEnumHelper;

public class SoKeyboardEvent
{
    public enum Keys implements IntegerValuedEnum
    {
        ANY, BACKSPACE, TAB, RETURN, ESCAPE, SPACE, DELETE, HOME, END, PAGE_UP, PAGE_DOWN,
        LEFT_ARROW, UP_ARROW, RIGHT_ARROW, DOWN_ARROW, LEFT_SHIFT, RIGHT_SHIFT, LEFT_CONTROL, RIGHT_CONTROL,
        LEFT_ALT, RIGHT_ALT, NUMBER_0, NUMBER_1, NUMBER_2, NUMBER_3, NUMBER_4, NUMBER_5, NUMBER_6, NUMBER_7,
        NUMBER_8, NUMBER_9, A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12;

        @Override
        public int getValue()
        {
            return ordinal();
        }

        public static Keys valueOf(int value)
        {
            return IntegerValuedEnumHelper.fromIntValue(Keys.class, value);
        }
    }
}
