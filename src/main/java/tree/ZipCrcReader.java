package tree;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Utility class to compute the crc of a zip file's central directory.
 */
final class ZipCrcReader {

    /**
     * Opens the file read-only. Any failure, checked ones included, leaves unwrapped through
     * rethrowUnchecked, so callers can get an IOException that this method does not declare.
     */
    static long computeZipCrc(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            CentralDirectory dir = findCentralDirectory(raf);
            return computeCrc(raf, dir);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Size of the 'End of central directory' structure without its comment.
    private static final int ENDHDR = 22;

    // Signature of the 'End of central directory' structure.
    private static final int ENDSIG = 0x06054b50;

    private static CentralDirectory findCentralDirectory(RandomAccessFile raf) throws IOException {
        // Scan back, looking for the End Of Central Directory field. If the zip file doesn't
        // have an overall comment (unrelated to any per-entry comments), we'll hit the EOCD
        // on our first try.
        long scanOffset = raf.length() - ENDHDR;
        if (scanOffset < 0) {
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }

        // A zip comment is at most 65535 bytes long, so the signature cannot start further back
        // than this.
        long stopOffset = scanOffset - 65536;
        if (stopOffset < 0) {
            stopOffset = 0;
        }

        // Zip fields are little-endian and readInt reads big-endian, so the signature is compared
        // byte-reversed.
        int endSigReversed = Integer.reverseBytes(ENDSIG);

        while (true) {
            raf.seek(scanOffset);
            if (raf.readInt() == endSigReversed) {
                break;
            }

            scanOffset--;
            if (scanOffset < stopOffset) {
                throw new ZipException("End Of Central Directory signature not found");
            }
        }
        // Read the End Of Central Directory. ENDHDR includes the signature bytes,
        // which we've already read.

        // Skip the disk numbers and the entry counts.
        raf.skipBytes(2);
        // Four two-byte fields are skipped, eight bytes in all, which leaves the position at the
        // directory size.
        raf.skipBytes(2);
        raf.skipBytes(2);
        raf.skipBytes(2);

        // Pull out the information we need.
        CentralDirectory dir = new CentralDirectory();

        // The mask keeps the field unsigned, so 0xFFFFFFFF becomes 4294967295 and not -1.
        dir.size = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
        dir.offset = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;

        return dir;
    }

    private static long computeCrc(RandomAccessFile raf, CentralDirectory dir) throws IOException {
        CRC32 crc = new CRC32();
        long rem = dir.size;
        raf.seek(dir.offset);

        int read;
        // Reads stop at dir.size, so nothing after the directory enters the CRC. A size of 0 makes
        // one zero-length read and returns the CRC of no bytes.
        int block = (int) Math.min(16384, rem);
        byte[] buffer = new byte[16384];
        while ((read = raf.read(buffer, 0, block)) != -1) {
            crc.update(buffer, 0, read);
            rem -= read;
            if (rem == 0) {
                break;
            }

            block = (int) Math.min(16384, rem);
        }

        return crc.getValue();
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable exception) throws T {
        // T is erased, so nothing is checked here. At the call site T is inferred as
        // RuntimeException, and the original throwable is thrown as it was.
        throw (T) exception; // rely on vacuous cast
    }

    static final class CentralDirectory {
        long size;
        long offset;
    }
}
