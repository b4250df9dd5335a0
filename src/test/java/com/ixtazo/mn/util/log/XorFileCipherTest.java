package com.ixtazo.mn.util.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The downloaded config is kept encrypted in place and decrypted in place to be read again.
 */
@RunWith(RobolectricTestRunner.class)
public class XorFileCipherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptThenDecryptGivesTheFileBack() throws Exception {
        // longer than one 32768-byte block, so the whole blocks and the rest are both covered
        byte[] plain = new byte[40000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) ("[base]\nbase_url=x\n".charAt(i % 18));
        }
        File file = tmp.newFile("config_s.txt");
        Files.write(file.toPath(), plain);

        assertTrue(XorFileCipher.encryptFile(file.getAbsolutePath(), null));
        assertFalse(Arrays.equals(plain, Files.readAllBytes(file.toPath())));
        assertTrue(XorFileCipher.decryptFile(file.getAbsolutePath(), null));
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aMissingFileIsReportedAsFailure() {
        assertFalse(XorFileCipher.encryptFile(new File(tmp.getRoot(), "none/x.txt").getAbsolutePath(), null));
    }
}
