/*
 * Reads the EXIF orientation code of a JPEG file by walking its header by hand through a
 * RandomAccessFile. readOrientation opens the file and hands it to readTiffOrientation, which
 * checks the JPEG and APP1/Exif markers and detects the TIFF byte order. It then scans the first
 * directory's entries for the orientation tag, using the big- or little-endian readers that match.
 * A result of 0 means no orientation was found, the layout was not recognised, or reading failed.
 */
package app.image;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageOrientationReader {
    static final float[] UV_NORMAL =
            {1, 1, 1, 0, 0, 1, 0, 0};
    static final float[] UV_ROT90 =
            {0, 1, 1, 1, 0, 0, 1, 0};
    static final float[] UV_ROT270 =
            {1, 0, 0, 0, 1, 1, 0, 1};
    static final float[] UV_FLIP =
            {0, 0, 0, 1, 1, 0, 1, 1};

    /**
     * Returns 0 when the file cannot be opened; parse failures already come back as 0 from
     * readTiffOrientation.
     */
    public static int readOrientation(String fname) {
        int ret = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(new File(fname), "r");
            ret = readTiffOrientation(raf);
            raf.close();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Combines two bytes high byte first, e.g. 0x01 then 0x12 gives 0x0112; masking keeps each
     * byte in 0..255.
     */
    private static final int readBigEndianShort(RandomAccessFile in) {
        try {
            int b0 = in.read();
            int b1 = in.read();
            return ((b0 & 0xFF) << 8) | (b1 & 0xFF);
        } catch (IOException e) {
            return 0;
        }
    }

    private static final int readBigEndianInt(RandomAccessFile in) {
        try {
            int b0 = in.read();
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            return ((b0) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Combines four bytes lowest first, e.g. 0x06 0x00 0x00 0x00 gives 6, which is how a
     * little-endian file stores a short value inline in an entry.
     */
    private static final int readLittleEndianInt(RandomAccessFile in) {
        try {
            int b0 = in.read();
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            return ((b3) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
        } catch (IOException e) {
            return 0;
        }
    }

    private static final int readBigEndianIntAlt(RandomAccessFile in) {
        try {
            int b0 = in.read();
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            return ((b0) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Combines two bytes lowest first, e.g. 0x12 then 0x01 gives 0x0112.
     */
    private static final int readLittleEndianShort(RandomAccessFile in) {
        try {
            int b0 = in.read();
            int b1 = in.read();
            return ((b1 & 0xFF) << 8) | (b0 & 0xFF);
        } catch (IOException e) {
            return 0;
        }
    }


    private static final int readBigEndianShortAlt(RandomAccessFile in) {
        try {
            int b0 = in.read();
            int b1 = in.read();
            return ((b0 & 0xFF) << 8) | (b1 & 0xFF);
        } catch (IOException e) {
            return 0;
        }
    }

    public static int readTiffOrientation(RandomAccessFile in) {
        // Bytes per element for TIFF field types 1 to 12, indexed by type; index 0 yields size 0.
        int[] symSizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
        try {
            // JPEG start of image marker
            if (in.read() != 0xFF) return 0;
            if (in.read() != 0xD8) return 0;
            // APP1 marker, after a JFIF APP0 segment if one comes first
            int marker = readBigEndianShort(in);
            // The APP0 length counts its own two bytes, which were already read, so a length of 16
            // skips 14 more bytes to reach the next marker.
            if (marker == 0xFFE0) {
                in.skipBytes(readBigEndianShort(in) - 2);
                marker = readBigEndianShort(in);
            }
            if (marker != 0xFFE1) return 0;
            // Skips the APP1 segment length, leaving the position on the Exif signature.
            in.skipBytes(2);
            // "Exif" signature
            if (readBigEndianInt(in) != 0x45786966) return 0;
            // Skips the two bytes after the signature, reaching the TIFF header, which starts with
            // the byte-order mark.
            in.skipBytes(2);
            int endian = readBigEndianInt(in);
            // Only the two byte-order marks tested here are accepted; anything else returns 0.
            if (endian != 0x49492A00 && endian != 0x4D4D002A) return 0;
            boolean bigEndian;
            if (endian == 0x4D4D002A) bigEndian = true; //Motorola
            else bigEndian = false; //Intel

            // The first directory is read directly after the eight-byte header, so the offset
            // field stored here is skipped rather than followed.
            in.skipBytes(4);
            int dirCount;
            if (bigEndian) dirCount = readBigEndianShortAlt(in);
            else dirCount = readLittleEndianShort(in);
            // Each directory entry is 12 bytes: a two-byte tag and type, then a four-byte count
            // and a four-byte value or offset, all in the file's byte order.
            for (int i = 0; i < dirCount; i++) {
                int tag;
                int type;
                int count;
                int val;
                if (bigEndian) {
                    tag = readBigEndianShortAlt(in);
                    type = readBigEndianShortAlt(in);
                    count = readBigEndianIntAlt(in);
                    val = readBigEndianIntAlt(in);
                } else {
                    tag = readLittleEndianShort(in);
                    type = readLittleEndianShort(in);
                    count = readLittleEndianInt(in);
                    val = readLittleEndianInt(in);
                }
                // an entry of unknown type is skipped
                if (type >= symSizes.length) continue;
                // For example the orientation entry has type 3 and count 1, giving 2 bytes, which
                // fits inline.
                int sizeInBytes = symSizes[type] * count;
                // values larger than 4 bytes are stored at an offset
                int valueOffset = sizeInBytes > 4 ? val : 0;
                // 0x112 is the EXIF orientation tag; a value stored at an offset is not followed,
                // so such an entry is passed over.
                if (tag == 0x112 && valueOffset == 0) {
                    if (bigEndian) {
                        // In big-endian order a two-byte value fills the first two of the four
                        // value bytes, so orientation 6 reads as 0x60000 and comes back as 6.
                        if (val == 0x80000) return 8;
                        if (val == 0x60000) return 6;
                        if (val == 0x30000) return 3;
                        if (val == 0x10000) return 1;
                        // the other codes stand in the upper two bytes too
                        return val >>> 16;
                    }
                    // In little-endian order the inline short already sits in the low bytes, so
                    // val is the code itself.
                    return val;
                }
            }
        } catch (IOException e) {
        }
        return 0;
    }

}
