/*
 * Builds a two-entry ZIP in memory with an archive comment and checks that
 * ZipArchiveUtil.computeFileCrc returns the CRC-32 of exactly its central directory bytes. It then
 * checks that a file too short to be an archive raises ZipException.
 */
package app.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipArchiveUtilTest {
    @Test
    public void checksumsTheCentralDirectoryPastAComment() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.setComment("a comment after the directory");
        for (String name : new String[] {"a.txt", "b.txt"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.flush();
        // After the last entry is closed, everything written so far is entry data, so this count
        // marks where close starts the central directory.
        int directoryStart = bytes.size();
        zip.close();
        byte[] data = bytes.toByteArray();
        // The end-of-central-directory record is 22 bytes followed by the comment, so the
        // directory ends that far before the end of the data.
        int directoryEnd = data.length - 22 - "a comment after the directory".length();

        CRC32 expected = new CRC32();
        expected.update(data, directoryStart, directoryEnd - directoryStart);
        File file = File.createTempFile("archive", ".zip");
        Files.write(file.toPath(), data);
        assertEquals(expected.getValue(), ZipArchiveUtil.computeFileCrc(file));

        // Twenty-one zero bytes cannot hold the 22-byte end record, so the call must throw.
        Files.write(file.toPath(), new byte[21]);
        try {
            ZipArchiveUtil.computeFileCrc(file);
            fail();
        } catch (ZipException expectedError) {
        }
    }
}
