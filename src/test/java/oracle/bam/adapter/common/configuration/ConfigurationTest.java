/*
 * Tests the Configuration singleton through its static accessors. A one-time setup writes a common
 * configuration file into a temporary folder and sets system properties before any test reaches
 * the singleton. The tests then check where values come from, loading from streams and files,
 * typed getters with defaults, and how dotted and two-part names meet underscored keys. All tests
 * share one singleton, so keys added in one test stay visible to the others.
 */
package oracle.bam.adapter.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {

    private static ConfigParameterName name(String strName) {
        return new ConfigParameterName(strName);
    }

    /**
     * Runs before the singleton exists: its construction reads BAM.* system properties and the
     * common file, which here only the configuration-access service holds, and that file turns on
     * unit-test mode, whose file only the class path holds.
     */
    @BeforeClass
    public static void prepareSources() throws Exception {
        File oDirectory = Files.createTempDirectory("config-access").toFile();
        // The file goes into a "config" subfolder, and the folder named by the property below is
        // its parent.
        File oConfig = new File(oDirectory, "config");
        oConfig.mkdir();
        Files.writeString(new File(oConfig, "BAMCommonConfig.xml").toPath(),
                          "<BAMCommon><UnitTestMode>true</UnitTestMode><Shared>from-file</Shared>"
                          + "<DevelopmentMode>true</DevelopmentMode></BAMCommon>");
        // The access service reads its files from the folder that this property names.
        System.setProperty("adc.configuration.access.dir", oDirectory.getPath());
        System.setProperty("BAM.Sys.Only", "from-system");
        // BAM.Shared is set both here and in the common file; the test below expects the file's
        // value to win.
        System.setProperty("BAM.Shared", "from-system");
    }

    @Test
    public void constructionReadsSystemPropertiesTheAccessServiceAndTheUnitTestFile() {
        Configuration oConfig = Configuration.getInstance();
        assertEquals("from-system", oConfig.getStringParameterValue(name("Sys.Only")));
        // The system property is expected to be found by its dotted name or its underscored name
        // once the "BAM." prefix is dropped.
        assertEquals("from-system", oConfig.getStringParameterValue(name("Sys_Only")));
        assertEquals("from-file", oConfig.getStringParameterValue(name("Shared")));
        // TestFileKey comes from the unit-test file on the class path, not from anything written
        // in setup.
        assertEquals("from-test-file", oConfig.getStringParameterValue(name("TestFileKey")));
        assertTrue(Configuration.isDevelopmentMode());
    }

    @Test
    public void loadsStreamsAndFilesAndRejectsAMissingFile() throws Exception {
        Configuration.initInstance(new ByteArrayInputStream(
            "<Root><Stream_Key>s</Stream_Key></Root>".getBytes(StandardCharsets.UTF_8)));
        File oFile = File.createTempFile("config", ".xml");
        Files.writeString(oFile.toPath(), "<Root><Outer><File.Key>f</File.Key></Outer></Root>");
        // The file is loaded after the stream, and Stream_Key is still expected afterwards, so a
        // second load adds keys rather than replacing them.
        Configuration.initInstance(oFile.getPath());

        Configuration oConfig = Configuration.getInstance();
        assertEquals("s", oConfig.getStringParameterValue(name("Stream_Key")));
        assertEquals("f", oConfig.getStringParameterValue(name("File_Key")));
        // Outer holds only a child element, so it gets no value, while the nested File.Key is
        // stored as File_Key.
        assertEquals(null, oConfig.getStringParameterValue(name("Outer")));
        try {
            // Any exception passes; the test only checks that a missing path does not load
            // quietly.
            Configuration.initInstance(new File(oFile.getParentFile(), "missing-config.xml").getPath());
            fail("a missing file must not load");
        } catch (Exception expected) {
        }
    }

    @Test
    public void typedGettersFallBackToTheirDefaults() {
        Configuration oConfig = Configuration.getInstance();
        oConfig.addProperty("Int_Good", "42");
        oConfig.addProperty("Int_Bad", "12x");
        oConfig.addProperty("Long_Good", "5000000000");
        oConfig.addProperty("Bool_Yes", "TRUE");
        oConfig.addProperty("Bool_Other", "yes");

        assertEquals(42, oConfig.getIntParameterValue(name("Int_Good"), 7));
        // "12x" is not a whole number, so the default 7 comes back instead of an error.
        assertEquals(7, oConfig.getIntParameterValue(name("Int_Bad"), 7));
        assertEquals(7, oConfig.getIntParameterValue(name("Int_Missing"), 7));
        // The getter without a default returns 0 for a missing key.
        assertEquals(0, oConfig.getIntParameterValue(name("Int_Missing")));
        // 5000000000 is larger than the int maximum of 2147483647, so it can only be read with the
        // long getter.
        assertEquals(5000000000L, oConfig.getLongParameterValue(name("Long_Good"), 1L));
        assertEquals(1L, oConfig.getLongParameterValue(name("Int_Bad"), 1L));
        assertTrue(oConfig.getBoolParameterValue(name("Bool_Yes"), false));
        // "yes" is expected to read as false even though the default is true, so the default
        // applies only when the key is missing.
        assertFalse(oConfig.getBoolParameterValue(name("Bool_Other"), true));
        assertTrue(oConfig.getBoolParameterValue(name("Bool_Missing"), true));
        assertEquals("d", oConfig.getStringParameterValue(name("String_Missing"), "d"));
    }

    @Test
    public void dottedAndPrefixedNamesMeetTheirUnderscoredForm() {
        Configuration oConfig = Configuration.getInstance();
        oConfig.addProperty("Web", "Port", "8080");
        oConfig.addProperty("Base_Only", "b");
        oConfig.setProperty("Set.Key", "v");

        assertEquals("8080", oConfig.getStringParameterValue(new ConfigParameterName("Web", "Port")));
        assertEquals("8080", oConfig.getStringParameterValue(name("Web.Port")));
        // No Web_Base_Only key exists, so the two-part name is expected to fall back to the plain
        // key Base_Only.
        assertEquals("b", oConfig.getStringParameterValue(new ConfigParameterName("Web", "Base_Only")));
        // The key was stored with a dot and is expected to be found by its underscored form.
        assertEquals("v", oConfig.getStringParameterValue(name("Set_Key")));
    }
}
