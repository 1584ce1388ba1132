/*
 * Checks that a native object maps back to the same Java object each time it is reached. It also
 * checks that an EnumSet of extensions keeps its members, or its emptiness, after being stored in
 * the settings and read back.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;
import org.junit.jupiter.api.Test;

/** The runtime stand-in at work under the library's own classes. */
class RuntimeTest
{
    @Test
    void sameNativeObjectGivesSameJavaObject()
    {
        assertSame(Service.instance(), Service.instance());
        ServiceSettings settings = new ServiceSettings();
        assertSame(settings.getMonitoring(), settings.getMonitoring());
        // Each ServiceSettings has a Monitoring of its own.
        assertNotSame(settings.getMonitoring(), new ServiceSettings().getMonitoring());
    }

    @Test
    void enumSetSurvivesTheTripToNativeCodeAndBack()
    {
        ServiceSettings settings = new ServiceSettings();
        EnumSet<ServiceSettings.Extensions> set = EnumSet.of(ServiceSettings.Extensions.VOLUMEVIZ,
                ServiceSettings.Extensions.HARDCOPY, ServiceSettings.Extensions.XMTREADER);
        settings.setOivUsedExtensions(set);
        assertEquals(set, settings.getOivUsedExtensions());
        settings.setOivUsedExtensions(EnumSet.noneOf(ServiceSettings.Extensions.class));
        assertTrue(settings.getOivUsedExtensions().isEmpty());
    }
}
