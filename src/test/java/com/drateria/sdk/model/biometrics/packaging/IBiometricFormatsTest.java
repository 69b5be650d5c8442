/*
 * Checks how TemplateFormat resolves a format from a name-and-config string or from a numeric code
 * plus config, and what extension and friendly name it reports for the result.
 */
package com.drateria.sdk.model.biometrics.packaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drateria.sdk.model.biometrics.packaging.IBiometricFormats.TemplateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBiometricFormatsTest {

    @Test
    public void resolvesFormatsByNameOrCodeWithTheirConfigExtensionAndName() {
        // The text before the semicolon picks the format, and everything after it is kept verbatim
        // as the config JSON; the JSON format carries code 4.
        TemplateFormat json = TemplateFormat.resolve("JSON;{\"hands\":2}");
        assertEquals(TemplateFormat.FORMAT_JSON, json);
        assertEquals(4, json.getCode());
        assertEquals("{\"hands\":2}", json.getConfigJsonString());
        assertEquals(".txt", TemplateFormat.getExtension(json));
        assertEquals("JSON (+8F)", TemplateFormat.resolveFriendly(json));

        // Resolving by code takes the config as a separate argument; code 1 gives NIST with the
        // .an2 extension.
        TemplateFormat nist = TemplateFormat.resolve(1, "{\"x\":\"y\"}");
        assertEquals(TemplateFormat.FORMAT_NIST, nist);
        assertEquals("{\"x\":\"y\"}", nist.getConfigJsonString());
        assertEquals(".an2", TemplateFormat.getExtension(nist));
        // Code 7 resolves to null rather than throwing.
        assertNull(TemplateFormat.resolve(7, (String) null));
    }
}
