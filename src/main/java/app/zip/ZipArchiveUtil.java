package app.zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

final class ZipArchiveUtil {

    static class CentralDirectory {
        long centralDirectorySize;
        long centralDirectoryOffset;
    }

    /**
     * Computes the CRC32 checksum of the central directory.
     */
    static long computeCrc32(RandomAccessFile file, CentralDirectory directory) throws IOException {
        final CRC32 crc = new CRC32();
        long remaining = directory.centralDirectorySize;
        file.seek(directory.centralDirectoryOffset);
        // Reads in 16 KiB pieces; the first read is capped at the directory size, so a small
        // directory is read in one pass.
        int toRead = (int) Math.min(16384, remaining);
        byte[] buffer = new byte[16384];
        while (true) {
            int read = file.read(buffer, 0, toRead);
            // An early end of file ends the loop, and the checksum then covers only the bytes that
            // were read.
            if (read == -1) {
                break;
            }

            crc.update(buffer, 0, read);
            remaining -= read;
            if (remaining == 0) {
                break;
            }

            toRead = (int) Math.min(16384, remaining);
        }
        return crc.getValue();
    }

    /**
     * Finds the End Of Central Directory record and reads the central directory
     * size and offset from it.
     */
    static CentralDirectory findEndOfCentralDirectory(RandomAccessFile file)
        throws IOException, ZipException {
        // 22 bytes is the smallest EOCD record, with no comment field.
        final long endOffset = file.length() - 22; // 22 is zip file footer size
        if (endOffset < 0) {
            throw new ZipException("File too short to be a zip file: " +
                    file.length());
        }

        // The EOCD comment can be at most 65535 bytes long, so the signature is searched for only
        // within that distance before the last possible start.
        long stopOffset = endOffset - 65536;
        if (stopOffset < 0) {
            stopOffset = 0;
        }

        // readInt is big-endian and zip fields are little-endian, so the constant is byte-swapped
        // to match the raw bytes.
        final int endSig = Integer.reverseBytes(101010256);
        // Searches backwards so the match found is the one nearest the end of the file.
        for (long pos = endOffset; pos >= stopOffset; pos--) {
            file.seek(pos);

            if (file.readInt() == endSig) { // Looks like Zip End Of Central
                // Directory (EOCD) record
                // Skip to Central Directory size
                file.skipBytes(2); // number of this disk
                file.skipBytes(2); // number of disk with start of the
                // Central Directory
                file.skipBytes(2); // total number of entries in Central
                // Directory on this disk
                file.skipBytes(2); // total number of entries in Central
                // Directory

                final CentralDirectory dir = new CentralDirectory();
                // Swapped back to little-endian and masked, so values of 2 GiB or more stay
                // positive instead of becoming negative.
                dir.centralDirectorySize = Integer.reverseBytes(file.readInt()) &
                    0xFFFFFFFFL;
                dir.centralDirectoryOffset = Integer.reverseBytes(file.readInt()) &
                    0xFFFFFFFFL;
                return dir;
            }
        }
        throw new ZipException("End Of Central Directory signature not found");
    }

    /**
     * Computes the CRC32 checksum of the central directory of the given zip file.
     */
    static long computeFileCrc(File file) throws IOException {
        // The file is always closed, even when no EOCD is found or reading fails.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try{
            CentralDirectory centralDirectory = findEndOfCentralDirectory(raf);
            return computeCrc32(raf, centralDirectory);
        } finally {
            raf.close();
        }
    }

}
