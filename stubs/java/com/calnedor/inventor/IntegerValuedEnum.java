// Stand-in for the runtime interface of enums that carry a native int value.
package com.calnedor.inventor;

public interface IntegerValuedEnum
{
    int getValue();
}
