/*
 * Models TLV records, reading tag, length and value out of bytes and encoding them back from a tag
 * and a value. parseList and parseToTable walk a buffer of consecutive records and return them in
 * order or keyed by hex tag. indexByTag also descends into every value, collecting each record
 * that parses, nested ones included, under its hex tag. That descent shares the static parsedByTag
 * map, which indexByTag replaces before each walk. Static factories build records for fixed tags
 * from ints, longs and the current date and time.
 */
package com.paypal.merchant.sdk.bond.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Our encapsulation of a TLV (Tag Length Value) record
 */
class Tlv {
    static final String LOG_TAG = "TLV Class";
    protected int length;
    protected byte[] tag;
    /**
     * The whole record as tag, length bytes and value. Records built from parts assemble it here;
     * parsed records keep the array passed in.
     */
    protected byte[] encoded;
    protected byte[] value;
    /**
     * Set by the parts constructor only; it stays null for records parsed from a byte array.
     */
    protected byte[] lengthBytes;

    /**
     * Tag names as hex strings, for lookups in the maps built here, which are keyed by getTagHex.
     */
    public static final String TAG_TERMINAL_SERIAL="9F1C";
    public static final String TAG_TERMINAL_IFD_SERIAL="9F1E";
    public static final String TAG_PROPRIETARY_EF="EF";
    public static final String TAG_PROPRIETARY_ED="ED";
    public static final String TAG_SECURE_DATA="48";
    public static final String TAG_DF_NAME="84";

    public static final String TAG_5F22="5F22";
    public static final String TAG_DFAE22="DFAE22";
    public static final String TAG_DFAE02="DFAE02";
    public static final String TAG_DFAE03="DFAE03";
    public static final String TAG_C5="C5";
    public static final String TAG_C3="C3";
    public static final String TAG_C4="C4";

    public static final String TAG_DFA101="DFA101";
    public static final String TAG_DFA102="DFA102";
    public static final String TAG_DFA205="DFA205";
    public static final String TAG_DFA209="DFA209";
    public static final String TAG_DFA20A="DFA20A";
    public static final String TAG_DFAE01="DFAE01";
    public static final String TAG_DFA304="DFA304";

    public static final String TAG_DF0D="DF0D";
    public static final String TAG_DF7F="DF7F";
    public static final String TAG_9F06 = "9F06";
    public static final String TAG_50 = "50";
    public static final String TAG_DF28 = "DF28";

    /**
     * indexByTag and indexRecursive share this field. indexByTag replaces it with a new map and
     * indexRecursive then fills it, so indexRecursive needs indexByTag to have run first.
     */
    private static HashMap<String,ArrayList<Tlv>> parsedByTag;

    /**
     * Builds TLV from the TLV record byte array
     */
    public Tlv(byte[] encoded) {
        this.encoded=encoded;
        parseEncoded(encoded);
    }

    /**
     * Builds TLV from parts
     */
    public Tlv(byte[] tag, byte[] value) {
        this.tag =tag;
        this.value = value;
        this.length = value.length;
        // Short form by default: a single length byte.
        this.lengthBytes=new byte[1];

        int index = 0;
        byte[] _lengthBytes = ByteCodec.toBytes(length);
        // Long form: a first byte of 0x80 plus the count of length bytes, then those bytes. A
        // two-byte length, for example, gets 0x82 in front.
        if (_lengthBytes.length > 1) {
            lengthBytes = new byte[_lengthBytes.length + 1];
            byte lemgthBytesCount = (byte)(0x80+_lengthBytes.length);
            lengthBytes[index++]=lemgthBytesCount;
        }
        else if (value.length > 127) {
            lengthBytes = new byte[2];
            lengthBytes[index++] = (byte) (0x81);
        }
        for (int i=0; i<_lengthBytes.length; i++) {
            lengthBytes[index++]=_lengthBytes[i];
        }

        // The encoded form is the tag, then the length bytes, then the value.
        encoded = ByteCodec.concat(tag, lengthBytes);
        encoded = ByteCodec.concat(encoded, this.value);
    }

    static HashMap<String,ArrayList<Tlv>> indexByTag(byte[] fromArray) {
        parsedByTag = new HashMap<String,ArrayList<Tlv>>();
        indexRecursive(fromArray);
        return parsedByTag;
    }

    /**
     * Builds HashMap for quick TLV lookup by TAG
     */
    static void indexRecursive(byte[] fromArray) {
        ArrayList<Tlv> listOfTlvs = null;
        try {
            listOfTlvs = parseList(fromArray);
        } catch (Exception ex) {
            if (BondTerminal.verbose) Log.e(LOG_TAG, "ERROR: " + ex.getMessage());
        }
        if (listOfTlvs != null) {
            for(Tlv tlv: listOfTlvs) {
                ArrayList<Tlv> listByTag;
                // Records with the same tag collect in one list, in the order they are reached,
                // depth first.
                if (parsedByTag.containsKey(tlv.getTagHex())) {
                    listByTag = parsedByTag.get(tlv.getTagHex());
                    listByTag.add(tlv);
                } else {
                    listByTag = new ArrayList<Tlv>();
                    listByTag.add(tlv);
                }
                parsedByTag.put(tlv.getTagHex(), listByTag);
                // Each value is parsed again as a TLV list, so nested records are indexed too,
                // after their parent.
                indexRecursive(tlv.getValue());
            }
        }
    }

    static ArrayList<Tlv> parseList(byte[] listOTlvs) {
        ArrayList<Tlv> result = new ArrayList<Tlv>();
        int index = 0;
        // Inputs under three bytes are rejected outright.
        if (listOTlvs.length<3) {
            throw new IllegalArgumentException("Incorrecrt TLV packet.");
        }

        byte _byte;
        while(index<listOTlvs.length) {
            ArrayList<Byte> tagBytes = new ArrayList<Byte>();
            _byte = listOTlvs[index++];
            // Multi-byte tag: a first byte with its low five bits set is followed by bytes with
            // the top bit set, and the tag ends at the first byte without it. DF A3 01 reads as a
            // three-byte tag, and 9F 02 as a two-byte tag.
            if ((_byte & (byte)0x1F) == 0x1F) {
                tagBytes.add(_byte);
                if (index>=listOTlvs.length)
                    throw new IllegalArgumentException("Incorrecrt TLV packet.2");
                _byte = listOTlvs[index++];
                while((_byte & 0x80) == 0x80) {
                    tagBytes.add(_byte);
                    if (index>=listOTlvs.length)
                        throw new IllegalArgumentException("Incorrecrt TLV packet.2");
                    _byte = listOTlvs[index++];
                }
            }
            tagBytes.add(_byte);

            byte[] _tag = new byte[tagBytes.size()];
            for(int j=0; j<_tag.length; j++)
                _tag[j] = tagBytes.get(j);

            // A length byte must follow the tag.
            if (index>=listOTlvs.length)
                throw new IllegalArgumentException("Incorrecrt TLV packet.3");
            byte lenByte = listOTlvs[index++];

            int len=0;
            // Long form: the low seven bits count the length bytes, which are read big-endian. 82
            // 01 2C gives 1*256+44 = 300.
            if ((lenByte & 0x80) == 0x80) {
                if (BondTerminal.verbose) Log.v(LOG_TAG, "Multiple Len Bytes");
                int totalLengthBytes = (lenByte & 0x7f);
                // At least one byte must remain after the length bytes.
                if (index+totalLengthBytes >= listOTlvs.length)
                    throw new IllegalArgumentException("Incorrecrt TLV packet.4");
                for(int k=0; k<totalLengthBytes;k++) {
                    len=len*256+(listOTlvs[index++]&0xFF);
                }
            } else {
                if (BondTerminal.verbose) Log.v(LOG_TAG, "Single Len Byte");
                len = (lenByte & 0xFF);
            }

            // A negative len comes from overflow when four or more length bytes are read; 84 FF FF
            // FF FF, for example, gives -1. Both that and a value running past the buffer are
            // rejected.
            if (len < 0 || len > listOTlvs.length - index)
                throw new IllegalArgumentException("Incorrecrt TLV packet.5");

            byte[] _value = new byte[len];
            System.arraycopy(listOTlvs, index,_value, 0, _value.length);

            if (BondTerminal.verbose) {
                Log.v(LOG_TAG, "Parsed TLV TAG: " + ByteCodec.toHex(_tag));
                Log.v(LOG_TAG, "Parsed TLV Len: " + len);
                Log.v(LOG_TAG, "Parsed TLV Value: " + ByteCodec.toHex(_value));
            }

            // The record is rebuilt from tag and value, so its encoded bytes come from the parts
            // constructor, not from a slice of the input.
            Tlv parsedTlv = new Tlv(_tag, _value);
            result.add(parsedTlv);
            // Moves past the value to the next record's tag.
            index+=len;
        }
        if (result.size()<1)
            return null;

        return result;
    }

    /**
     * The same walk as parseList, but keyed by hex tag. A repeated tag keeps only its last record,
     * and values are not parsed for nested records.
     */
    static Hashtable<String,Tlv> parseToTable(byte[] listOTlvs) {
        Hashtable<String,Tlv> result = new Hashtable<String,Tlv>();
        int index = 0;
        if (listOTlvs.length<3) {
            throw new IllegalArgumentException("Incorrecrt TLV packet.");
        }

        byte _byte;
        while(index<listOTlvs.length) {
            ArrayList<Byte> tagBytes = new ArrayList<Byte>();
            _byte = listOTlvs[index++];
            if ((_byte & (byte) 0x1F) == 0x1F) {
                tagBytes.add(_byte);
                if (index >= listOTlvs.length)
                    throw new IllegalArgumentException("Incorrecrt TLV packet.2");
                _byte = listOTlvs[index++];
                while ((_byte & 0x80) == 0x80) {
                    tagBytes.add(_byte);
                    if (index >= listOTlvs.length)
                        throw new IllegalArgumentException("Incorrecrt TLV packet.2");
                    _byte = listOTlvs[index++];
                }
            }
            tagBytes.add(_byte);

            byte[] _tag = new byte[tagBytes.size()];
            for (int j = 0; j < _tag.length; j++)
                _tag[j] = tagBytes.get(j);

            if (index >= listOTlvs.length)
                throw new IllegalArgumentException("Incorrecrt TLV packet.3");
            byte lenByte = listOTlvs[index++];

            int len = 0;
            if ((lenByte & 0x80) == 0x80) {
                if (BondTerminal.verbose) Log.v(LOG_TAG, "Multiple Len Bytes");
                int totalLengthBytes = (lenByte & 0x7f);
                if (BondTerminal.verbose) Log.v(LOG_TAG, "Total Len Bytes: " + totalLengthBytes);
                if (index + totalLengthBytes >= listOTlvs.length)
                    throw new IllegalArgumentException("Incorrecrt TLV packet.4");
                for (int k = 0; k < totalLengthBytes; k++) {
                    len = len * 256 + (listOTlvs[index++] & 0xFF);
                }
            } else {
                len = (lenByte & 0xFF);
            }

            if (len < 0 || len > listOTlvs.length - index)
                throw new IllegalArgumentException("Incorrecrt TLV packet.5");

            byte[] _value = new byte[len];
            System.arraycopy(listOTlvs, index, _value, 0, _value.length);

            if (BondTerminal.verbose) {
                Log.v(LOG_TAG, "Parsed TLV TAG: " + ByteCodec.toHex(_tag));
                Log.v(LOG_TAG, "Parsed TLV Len: " + len);
                Log.v(LOG_TAG, "Parsed TLV Value: " + ByteCodec.toHex(_value));
            }

            Tlv parsedTlv = new Tlv(_tag, _value);
            result.put(parsedTlv.getTagHex(), parsedTlv);
            index += len;
        }

        return result;
    }

    /**
     * Reads one record from the start of the array. Bytes after its value are tolerated; they
     * remain in encoded and are not parsed.
     */
    private void parseEncoded(byte[] encoded) {
        if (encoded.length<3) {
            throw new IllegalArgumentException("Incorrecrt TLV packet.");
        }

        int index = 0;
        byte _byte;
        ArrayList<Byte> tagBytes = new ArrayList<Byte>();
        _byte = encoded[index++];
        // As in parseList: a first byte with the low five bits set, then bytes with the top bit set.
        while(tagBytes.isEmpty() ? (_byte & 0x1F) == 0x1F : (_byte & 0x80) == 0x80) {
            tagBytes.add(_byte);
            if (index>=encoded.length)
                throw new IllegalArgumentException("Incorrecrt TLV packet.");
            _byte = encoded[index++];
        }
        tagBytes.add(_byte);

        tag = new byte[tagBytes.size()];
        for(int i=0; i<tag.length; i++)
            tag[i] = tagBytes.get(i);

        if (index>=encoded.length)
            throw new IllegalArgumentException("Incorrecrt TLV packet.");
        byte lenByte = encoded[index++];

        length=0;
        if ((lenByte & 0x80) == 0x80) {
            int totalLengthBytes = (lenByte & 0x7f);
            // As in parseList, at least one byte must follow the length bytes, and an overflowed
            // or overlong length is rejected below.
            if (index+totalLengthBytes >= encoded.length)
                throw new IllegalArgumentException("Incorrecrt TLV packet.");
            for(int i=0; i<totalLengthBytes;i++) {
                _byte = encoded[index++];
                length=length*256+(_byte&0xFF);
            }
        } else {
            length = (lenByte & 0xFF);
        }

        if (length < 0 || length > encoded.length - index)
            throw new IllegalArgumentException("Incorrecrt TLV packet.");

        value = new byte[length];
        System.arraycopy(encoded, index,value, 0, length);

    }

    /**
     * Returns the length of the VALUE part
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns Tag as byte array
     */
    public byte[] getTag() {
        return tag;
    }

    /**
     * Returns Tag as HEX string
     */
    public String getTagHex() {
        return ByteCodec.toHex(tag);
    }

    /**
     * Returns full TLV record (TAG+LENGTH+VALUE) encoded
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Returns just VALUE part of the TLV record (not encoded)
     */
    public byte[] getValue() {
        return value;
    }

    ///// Factory methods


    /**
     * Returns Tag: DFA301 with a 3-byte value
     */
    public static Tlv fromIntTag301(int valueAsInt) {
        byte[] value = ByteCodec.toBytes(valueAsInt, 3);
        return new Tlv(ByteCodec.fromHex("DFA301"), value);
    }

    /**
     * Returns Tag: DFA302 with a 3-byte value
     */
    public static Tlv fromIntTag302(int valueAsInt) {
        byte[] value = ByteCodec.toBytes(valueAsInt, 3);
        return new Tlv(ByteCodec.fromHex("DFA302"), value);
    }

    /**
     * Returns Tag: DFA303 with a 1-byte value
     */
    public static Tlv fromIntTag303(int valueAsInt) {
        byte[] value = ByteCodec.toBytes(valueAsInt, 1);
        return new Tlv(ByteCodec.fromHex("DFA303"), value);
    }


    /**
     * Returns Tag: 9F41
     */
    public static Tlv fromIntTag9F41(int valueAsCounter) {
        byte[] tag = new byte[]{(byte) 0x9f, (byte) 0x41};
        // Unlike the fixed-width factories, the value width is whatever ByteCodec.toBytes gives
        // for the counter, and the length bytes follow that width.
        byte[] value = ByteCodec.toBytes(valueAsCounter);
        return new Tlv(tag, value);
    }


    /**
     * Returns Tag: 9A
     */
    public static Tlv fromDateTag9A() {
        byte[] tag = new byte[]{(byte) 0x9A};
        // Reads the device clock at call time, so each call can give a different value.
        byte[] bcdValue = ByteCodec.dateToBcd(new Date());
        return new Tlv(tag, bcdValue);
    }


    /**
     * Returns Tag: 9F21
     */
    public static Tlv fromTimeTag9F21() {
        byte[] tag = new byte[]{(byte) 0x9f, (byte)0x21};
        // The same clock read as fromDateTag9A, encoded as time of day.
        byte[] bcdValue = ByteCodec.timeToBcd(new Date());
        return new Tlv(tag, bcdValue);
    }

    /**
     * Returns Tag: 9C
     */
    public static Tlv fromIntTag9C(int byteValue) {
        byte[] tag = new byte[]{(byte) 0x9C};
        byte[] value = ByteCodec.toBytes(byteValue, 1);
        return new Tlv(tag, value);
    }


    /**
     * Returns Tag: 9F02
     */
    public static Tlv fromLongTag9F02(long longValue) {
        byte[] tag = new byte[]{(byte) 0x9f, (byte)0x02};
        byte[] value = ByteCodec.toBytes(longValue);
        return new Tlv(tag, value);
    }


    /**
     * Returns Tag: 5F2A
     */
    public static Tlv fromIntTag5F2A(int intValue) {
        byte[] tag = new byte[]{0x5f, (byte)0x2a};
        // The int is passed as a long, together with the width 2.
        byte[] value = ByteCodec.toBytes((long) intValue, 2);
        return new Tlv(tag, value);
    }

}
