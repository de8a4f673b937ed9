/*
 * Loads one packed resource file into memory and serves its entries by name as images, strings, or
 * raw or LZSS-decompressed bytes. The constructor reads a 12-byte header and hands the index block
 * to buildIndex, which fills parallel key, offset and size tables. It then reads the data block
 * those offsets point into. Every lookup goes through findEntry. Any read failure is swallowed,
 * leaving the tables and data unset.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PackedResources{

    private int entryCount;

    /**
     * Four-byte headers compared with the start of an entry in getUnpackedBytes; only the magicBig
     * header leads to decompression.
     */
    private static byte[] magicBig;
    private static byte[] magicSmall;
    
    static{
        magicBig = new byte[]{10,11,12,33};
        magicSmall = new byte[]{10,11,12,46};
    }
    
    private int totalSize;
    private int dataSize;
    
    private byte[] data;
    
    private short[] entrySizes;
    private int[] entryOffsets;
    private byte[][] entryKeys;
    
    public PackedResources(String resName){
        try{
            InputStream inputStream = PackedResources.class.getResourceAsStream(resName);
            if(inputStream != null){
                try{
                    // readFully, as a resource stream may hand over fewer bytes than asked for
                    DataInputStream in = new DataInputStream(inputStream);
                    byte[] header = new byte[4];
                    in.readFully(header);
                    // Header fields in order: total size, index size, entry count, each decoded by
                    // GameBase.bytesToInt.
                    totalSize = GameBase.bytesToInt(header);
                    in.readFully(header);

                    dataSize = GameBase.bytesToInt(header);
                    in.readFully(header);
                    entryCount = GameBase.bytesToInt(header);

                    byte[] indexData = new byte[dataSize];
                    in.readFully(indexData);
                    
                    buildIndex(indexData);
                    // The total size counts the 12 header bytes and the index, so a total of 1000
                    // with an index of 88 leaves a 900-byte data block.
                    data = new byte[totalSize - dataSize - 12];
                    in.readFully(data);
                }catch(IOException e){
                }
            }
            inputStream.close();
        }catch(Exception exception){
        }
    }
    
    public PackedResources(){
    }

    public final Image getImage(String entryName){
        int correctIndex;
        // Returns null both for an unknown name and for bytes the platform cannot decode as an
        // image.
        if((correctIndex = findEntry(entryName)) == -1) return null;
        try{
            return Image.createImage(data, entryOffsets[correctIndex], entrySizes[correctIndex]);
        }catch(Exception exception){
            exception.printStackTrace();
        }
        return null;
    }

    public final String getString(String entryId){
        int correctIndex;
        if((correctIndex = findEntry(entryId)) == -1) return null;
        return GameBase.bytesToString(data, entryOffsets[correctIndex], entrySizes[correctIndex]);
    }
    
    public final byte[] getUnpackedBytes(String entryName){
        // getBytes does not check for -1, so an unknown name throws here, outside the try.
        byte bytes[] = getBytes(entryName);
        boolean bigCompress = true;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int compressType = 0;
        try{
            byte[] header = new byte[4];
            bis.read(header);
            // Bytes 2, 1 and 0 must match the prefix that both magic headers share. Any mismatch
            // marks the entry as stored plain (type 1).
            for (int i = 2;i >= 0;i--){
                if (header[i] != magicBig[i]){
                    bigCompress = false;
                    compressType = 1;
                    break;
                }
            }
            // Byte 3 then picks the kind: 33 gives type 0, 46 gives type 2, anything else type 1.
            // Only type 0 is unpacked; the other types return the entry as stored, header
            // included.
            if (bigCompress){
                if (header[3] != magicBig[3]){
                    if (header[3] == magicSmall[3]){
                        compressType = 2;
                    } else{
                        compressType = 1;
                        bigCompress = false;
                    }
                }
            }
            if (compressType == 0){
                // The stream is already past the 4-byte header, so decoding starts at the payload.
                decompress(bis, bos, 0);
                bytes = bos.toByteArray();
            }
        }catch (Exception e) { }
        return bytes;
    }
    
    // LZSS decoder with a 4096-byte ring buffer; returns the number of bytes written, or -1 if none
    private static int decompress(ByteArrayInputStream ins,ByteArrayOutputStream outs,int length){
        int c;
        final int N = 4096;
        final int F = 18;
        final int THRESHOLD = 2;
        int r;
        int matchPos = 0;
        int matchLen = 0;
        int copied = 0;
        int codeSize = 0;
        int currentByte;
        int matchCode;
        int masks = 0;
        // The ring buffer starts zero-filled with the write position at 4078. Indices are masked
        // with N - 1, so only the first N slots are used.
        byte[] text = new byte[N + F - 1];
        int flag1 = 0;
        r = N - F;
        while(true){
            // While a back-reference is pending, one byte is copied per pass before any input is
            // read. copied runs from 0 to matchLen inclusive, so matchLen + 1 bytes are emitted.
            // Because it reads through the ring, an overlapping reference repeats bytes it has
            // just written.
            if (flag1 == 2 && copied <= matchLen){
                c = text[(matchPos + copied) & (N - 1)];
                text[r++] = (byte)c;
                outs.write((byte)c);
                r = r & (N - 1);
                copied++;
                codeSize++;
                continue;
            }
            // The mask shifts once per token. When bit 8 has shifted out, a new flag byte is read
            // and ORed with 0xff00, so one flag byte covers eight tokens, lowest bit first.
            if (((masks >>>= 1) & 0x100) == 0){
                // Running out of input at any token boundary ends decoding, including partway
                // through a back-reference pair.
                if ((currentByte = ins.read()) == -1) break;
                masks = currentByte | 0xff00;
            }
            if ((masks & 1) == 1){
                if ((currentByte = ins.read()) == -1) break;
                text[r++] = (byte)currentByte;
                r = r & (N - 1);
                outs.write((byte)currentByte);
                codeSize++;
                flag1 = 1;
            }else{
                if((currentByte = ins.read())==-1) break;
                if((matchCode = ins.read())==-1) break;
                // This gives a 12-bit position: the low byte comes from the first byte and the
                // high nibble from the second. For example, 0x34 then 0x25 give position 0x234 and
                // matchLen 7, so 8 bytes are copied.
                matchPos = currentByte | ((matchCode & 0xf0) << 4);
                matchLen = (matchCode & 0x0f) + THRESHOLD;
                copied = 0;
                flag1 = 2;
            }
        }
        if(codeSize == 0) return -1;
        return codeSize;
    }
    
    private byte[] getBytes(String entryName){
        int correctIndex = findEntry(entryName);
        byte[] buf = new byte[entrySizes[correctIndex]];
        System.arraycopy(this.data, entryOffsets[correctIndex], buf, 0, buf.length);
        return buf;
    }
    
    public final int findEntry(String identifier){
        // Leading and trailing blanks are dropped, and the name is turned into bytes with the
        // platform's default encoding.
        identifier = identifier.trim();
        boolean isFound;
        byte[] identifierBuffer = identifier.getBytes();
        for(int j = 0;j < entryOffsets.length;j++){
            // The name's first byte is skipped, so a key matches the name minus its first
            // character: "/k.png" finds key "k.png". The first match wins, and -1 means no match.
            isFound = identifierBuffer.length - 1 == entryKeys[j].length ? true : false;
            if(isFound){
                for(int k = 1;k < identifierBuffer.length;k++)
                    if(identifierBuffer[k] != entryKeys[j][k - 1]){
                        isFound = false;
                        break;
                    }
            }
            if(isFound) return j;
        }
        return -1;
    }
    
    private void buildIndex(byte[] indexData){
        entryKeys = new byte[entryCount][];
        entryOffsets = new int[entryCount];
        entrySizes = new short[entryCount];
        int i = 0;
        int start = 0;
        int current = 0;
        int offset = 0;
        int length = 0;
        for(i = 0;i < indexData.length;i++)
            if(indexData[i] == 13 || i == indexData.length - 1){
                // Only segments longer than their 4 size bytes become entries.
                if(i-start-4>0){
                    // The cast to short keeps only the low 16 bits of the 4-byte field, so sizes
                    // above 32767 turn negative.
                    entrySizes[ current ] = (short)((indexData[ start] << 24) | (indexData[start + 1] << 16) | (indexData[start + 2] << 8) | (indexData[start + 3] & 0xff));
                    // Entries lie back to back in the data block, so each offset is the running
                    // sum of all earlier sizes.
                    entryOffsets[current] = offset;
                    offset += entrySizes[current];
                    length = i - start - 4;
                    entryKeys[current] = new byte[length];
                    for(int j = 0;j < length;j++) entryKeys[current][j] = indexData[start + 4 + j];
                    start = i + 1;
                    current++;
                }
            }
    }

}
