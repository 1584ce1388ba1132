/*
 * Checks the ServiceSettings defaults and that set values read back. It checks that copies made in
 * four ways do not follow later changes, and which security protocols each form of
 * enableSecureConnection leaves enabled. It also checks that asking for the MESHVIZXLM extension
 * throws and leaves the extensions unchanged.
 */
package com.calnedor.remoteviz.rendering;

import static org.junit.jupiter.api.Assertions.*;

import com.calnedor.remoteviz.rendering.ServiceSettings.Extensions;
import com.calnedor.remoteviz.rendering.ServiceSettings.RunModes;
import com.calnedor.remoteviz.rendering.ServiceSettings.SecurityProtocols;
import java.util.EnumSet;
import org.junit.jupiter.api.Test;

/** Job 1: configure the service. */
class ServiceSettingsTest
{
    @Test
    void settingsKeepWhatWasSetAndCopiesAreIndependent()
    {
        ServiceSettings settings = new ServiceSettings();
        assertEquals("127.0.0.1", settings.getIP());
        assertEquals(8080, settings.getPort());
        assertEquals(RunModes.INVENTOR_SERVICE, settings.getRunMode());
        assertTrue(settings.getOivUsedExtensions().isEmpty());
        assertFalse(settings.isSecureConnection());

        settings.setIP("10.1.2.3");
        settings.setPort(9000);
        settings.setRunMode(RunModes.INDEPENDENT_SERVICE);
        settings.setUsedExtensions(Extensions.DWGREADER);
        settings.enableSecureConnection("key.pem", "cert.pem", EnumSet.of(SecurityProtocols.TLSv1_3));
        // The IP set above also reads back through getHostname.
        assertEquals("10.1.2.3", settings.getHostname());
        assertEquals(Extensions.DWGREADER, settings.getUsedExtensions());
        assertTrue(settings.isSecureConnection());
        assertEquals("key.pem", settings.getPrivateKeyFile());
        assertEquals("cert.pem", settings.getPublicCertificateFile());
        assertEquals(EnumSet.of(SecurityProtocols.TLSv1_3), settings.getEnabledSecurityProtocols());
        settings.enableSecureConnection("key.pem", "cert.pem");
        // Without a protocol set, TLS 1.1, 1.2 and 1.3 are all enabled, replacing the single
        // protocol chosen before.
        assertEquals(EnumSet.of(SecurityProtocols.TLSv1_1, SecurityProtocols.TLSv1_2, SecurityProtocols.TLSv1_3),
                settings.getEnabledSecurityProtocols());

        ServiceSettings copy = new ServiceSettings(settings);
        ServiceSettings clone = (ServiceSettings) settings.clone();
        ServiceSettings assigned = new ServiceSettings();
        assigned.setValue(settings);
        // toArray reads one settings object from the native handle, and the test expects it to be
        // separate from the original too.
        ServiceSettings[] listed = ServiceSettings.toArray(settings.getNativeResourceHandle(), 1);
        // Changing the original after the four copies were made must not show in any of them: each
        // keeps port 9000 and IP 10.1.2.3.
        settings.setPort(1);
        settings.setIP("0.0.0.0");
        for (ServiceSettings s : new ServiceSettings[] {copy, clone, assigned, listed[0]})
        {
            assertEquals(9000, s.getPort());
            assertEquals("10.1.2.3", s.getIP());
            assertEquals(RunModes.INDEPENDENT_SERVICE, s.getRunMode());
            assertEquals("cert.pem", s.getPublicCertificateFile());
        }
    }

    @Test
    void olderSecureConnectionSettersTakeOneProtocol()
    {
        ServiceSettings settings = new ServiceSettings();
        settings.enableSecureConnection("k", "c", SecurityProtocols.TLSv1_2);
        assertEquals(EnumSet.of(SecurityProtocols.TLSv1_2), settings.getEnabledSecurityProtocols());
        // The protocol may also be given as its getValue number, with the same single-protocol
        // result.
        settings.enableSecureConnection("k", "c", SecurityProtocols.TLSv1_1.getValue());
        assertEquals(EnumSet.of(SecurityProtocols.TLSv1_1), settings.getEnabledSecurityProtocols());
    }

    @Test
    void meshVizXlmNeedsALicenceThatIsRefused()
    {
        ServiceSettings settings = new ServiceSettings();
        assertThrows(IllegalStateException.class,
                () -> settings.setOivUsedExtensions(EnumSet.of(Extensions.MESHVIZ, Extensions.MESHVIZXLM)));
        assertThrows(IllegalStateException.class, () -> settings.setUsedExtensions(Extensions.MESHVIZXLM));
        // Even MESHVIZ, asked for in the same set, is not kept after the refusal.
        assertTrue(settings.getOivUsedExtensions().isEmpty());
    }
}
