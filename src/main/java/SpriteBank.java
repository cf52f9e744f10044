import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads packed resource banks and decodes frame tables and PNG images from them.
 *
 * Bank layout:
 *   byte    : low bit set if entry sizes take 4 bytes, else 2
 *   char    : entry count
 *   sizes   : one big-endian size per entry
 *   byte[]  : one flag byte per entry
 *   int     : data length, followed by the data of all entries
 */
public class SpriteBank {

    public static int currentBank = -1;
    public static int[] bankSizes;
    public static byte[] bankData;
    public static byte[] bankFlags;

    private static SpriteBank instance;

    private static boolean[] tableFlags;
    private static StringBuffer sb = new StringBuffer(8);
    private static int readOffset;

    private static SpriteBank getInstance() {
        if (instance == null) {
            instance = new SpriteBank();
        }
        return instance;
    }

    private SpriteBank() {}

    /** Loads the frame table stored in the given entry. */
    public static Frame[] loadFrames(int bank) {
        return loadFramesWithData(bank, null);
    }

    /** Loads the frame table stored in the given entry, patching its image's palette with the given bytes. */
    public static Frame[] loadFramesWithData(int bankCode, byte[] imageData) {
        try {
            DataInputStream dis = SpriteBank.openBankStream(bankCode);
            char imageBankCode = dis.readChar();
            dis.readByte();
            int totalBytes = dis.readShort();
            byte[] lookupTable = new byte[totalBytes - 4];
            int flags = dis.readChar();
            char frameCountChar = dis.readChar();
            dis.readFully(lookupTable);

            if (tableFlags == null) tableFlags = new boolean[17];
            int frameCount = frameCountChar & 0xFFF;
            for (int j = 0; j < 16; j++) {
                tableFlags[j] = ((flags >> j) & 1) == 0;
            }
            int flagIdx = 5;
            int fieldCount = 0;
            int[] fieldWidths = new int[10]; // width of each field: 0 absent, 1 byte, 2 bytes
            for (int i = 0; i < 3; i++) {
                for (int j = 0, len = i == 0 ? 2 : 4; j < len; j++) {
                    fieldWidths[fieldCount++] = tableFlags[i] ? (tableFlags[flagIdx++] ? 2 : 1) : 0;
                }
            }
            int pos, shiftType, data;
            Image img = loadImage(imageBankCode, imageData);
            short[] fields = new short[fieldCount];
            int base;
            Frame[] frames = new Frame[frameCount];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new Frame(img);
                base = 0;
                for (int j = 0; j < fields.length; j++) {
                    data = 0;
                    shiftType = fieldWidths[j] - 1;
                    if (shiftType >= 0) {
                        pos = base + (i << shiftType);
                        if (shiftType == 0) {
                            data = lookupTable[pos];
                            // all single-byte fields but 0, 1, 6 and 7 are unsigned
                            if (j > 1 && j != 6 && j != 7) {
                                data &= 0xFF;
                            }
                        } else {
                            data = ((lookupTable[pos] & 0xFF) << 8) | (lookupTable[pos + 1] & 0xFF);
                        }
                        base = pos + ((frameCount - i) << shiftType);
                    }
                    fields[j] = (short) data;
                }
                frames[i].setData(fields);
            }
            return frames;
        } catch (Exception e) {
            return null;
        }
    }

    /** Creates an image from a byte array with a given offset and length. */
    public static Image createImage(byte[] data, int offset, int len) {
        return Image.createImage(data, offset, len);
    }

    /** Creates the image stored in the given entry, with its palette temporarily replaced by the given bytes. */
    public static Image loadImage(int imageIndex, byte[] data) {
        Image img = null;
        selectBank(imageIndex);
        imageIndex &= 1023;
        int offset = getBankOffset(imageIndex);
        swapBankBytes(bankData, offset, data);
        img = createImage(bankData, offset, bankSizes[imageIndex]);
        swapBankBytes(bankData, offset, data);
        return img;
    }

    /** Swaps the given bytes with the palette chunk data of the PNG at the given offset. */
    private static void swapBankBytes(byte[] bank, int offset, byte[] data) {
        if (data != null) {
            DataInputStream dis = openByteStream(bank, offset, bank.length - offset);
            try {
                int len = skipToChunk(dis);
                byte tmp;
                for (int i = 0, pos = offset + readOffset; i < data.length; ) {
                    tmp = bank[pos];
                    bank[pos++] = data[i];
                    data[i++] = tmp;
                }
                // the chunk's CRC follows its data and covers its type and data
                int crc = crc32(bank, offset + readOffset - 4, len + 4);
                for (int i = 0, pos = offset + readOffset + len; i < 4; i++) {
                    bank[pos + i] = (byte) (crc >> (24 - 8 * i));
                }
            } catch (Exception e) {
            }
        }
    }

    private static int crc32(byte[] b, int pos, int len) {
        int c = -1;
        while (len-- > 0) {
            c ^= b[pos++] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c;
    }

    /** Walks the PNG chunks up to the palette chunk, leaving the offset of its data in readOffset. */
    private static int skipToChunk(DataInputStream dis) throws IOException {
        dis.skip(8); // skip PNG signature
        readOffset = 8;

        int type = 0,
            len = 0; // returns the PLTE length, or -1 if IEND comes first

        final int IEND = ('I' << 24) | ('E' << 16) | ('N' << 8) | 'D';
        final int PLTE = ('P' << 24) | ('L' << 16) | ('T' << 8) | 'E';

        do {
            // read chunk length and chunk type
            len = dis.readInt();
            type = dis.readInt();
            readOffset += 8;

            if (PLTE == type) {
                return len;
            } else if (IEND == type) {
                break;
            }

            // skip data bytes + CRC32
            dis.skip(len + 4);
            readOffset += len + 4;
        } while (true);

        return -1;
    }

    /** Returns a copy of the raw bytes of an entry. */
    public static byte[] getBankBytes(int code) {
        selectBank(code);
        code &= 1023;
        byte[] data = new byte[bankSizes[code]];
        System.arraycopy(bankData, getBankOffset(code), data, 0, data.length);
        return data;
    }

    /** Returns a stream over the raw bytes of an entry. */
    public static DataInputStream openBankStream(int code) {
        selectBank(code);
        code &= 1023;
        return openByteStream(bankData, getBankOffset(code), bankSizes[code]);
    }

    /** Sums the sizes of all entries before the given one. */
    private static int getBankOffset(int entry) {
        int offset = 0;
        while (--entry >= 0) {
            offset += bankSizes[entry];
        }
        return offset;
    }

    public static void selectBank(int code) {
        int bankIndex = code >> 10;
        if (bankIndex == 0 || bankIndex == currentBank) {
            return; // no bank switch needed
        }
        loadBank(null);
        if (bankIndex > 0) {
            sb.setLength(0);
            sb.append('/').append(bankIndex);
            try {
                DataInputStream dis = new DataInputStream(getInstance().getClass().getResourceAsStream(sb.toString()));
                loadBank(dis);
                dis.close();
            } catch (Exception e) {
            }
        }
        currentBank = bankIndex;
    }

    public static boolean loadBank(DataInputStream dis) {
        // reset bank
        bankSizes = null;
        bankFlags = null;
        bankData = null;
        if (dis == null) {
            currentBank = -1;
            return false;
        }
        boolean loaded = false;
        currentBank = 0;
        try {
            int bytesForLen = 1 + (dis.read() & 1);
            int bytesCount = bytesForLen << 1;
            int entryCount = dis.readChar();
            byte[] data = new byte[bytesCount * entryCount];
            dis.readFully(data);
            bankSizes = new int[entryCount];
            for (int i = 0, idx = 0; i < bankSizes.length; i++) {
                for (int k = bytesCount - 1; k >= 0; k--) {
                    bankSizes[i] |= (0xFF & data[idx++]) << (k << 3);
                }
            }
            bankFlags = new byte[bankSizes.length];
            dis.readFully(bankFlags);
            bankData = new byte[dis.readInt()];
            dis.readFully(bankData);
            loaded = true;
        } catch (Exception e) {
        }
        return loaded;
    }

    public static DataInputStream openByteStream(byte[] b, int offset, int len) {
        return new DataInputStream(new ByteArrayInputStream(b, offset, len));
    }
}
