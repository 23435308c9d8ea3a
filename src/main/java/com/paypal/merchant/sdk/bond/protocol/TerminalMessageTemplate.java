package com.paypal.merchant.sdk.bond.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Helper class to provide parsing of incoming terminal messages/data
 */
class TerminalMessageTemplate {
    static final String LOG_TAG = "TerminalMessageTemplate Class";
    // parsed
    byte templateTag;
    // parsed
    int length;
    // may be null if not parsed (before parsed property is called)
    ArrayList<Tlv> tlvs;
    // will be null if not parsed (before parsed property is called)
    Hashtable<String,Tlv> tlvTable;
    // will be null if not parsed (before parsed property is called)
    HashMap<String,ArrayList<Tlv>> tlvIndex;
    // parsed
    private byte[] body;

    private byte[] encoded;

    /**
     * A null buffer yields an empty template with tag 0xFF and no body. Otherwise the header is
     * parsed at once, and the buffer must hold at least two bytes.
     */
    public static TerminalMessageTemplate parse(byte[] encoded) {
        TerminalMessageTemplate template;
        if (encoded == null)
            template = new TerminalMessageTemplate();
        else {
            template = new TerminalMessageTemplate(encoded);
            template.parseHeader();
        }
        return template;
    }


    private TerminalMessageTemplate() {
        templateTag=(byte)0xFF;
    }
    /**
     * Creates Terminal Message from the buffer
     */
    public TerminalMessageTemplate(byte[] encoded) {
        this.encoded = encoded;
    }

    /**
     * Creates template with specified tag
     */
    public TerminalMessageTemplate(byte tag) {
        this.templateTag = tag;
        this.tlvs = new ArrayList<Tlv>();
    }

    /**
     * Creates template with specified tag and body
     */
    public TerminalMessageTemplate(byte tag, byte[] body) {
        this.templateTag = tag;
        this.body = body;
    }

    /**
     * Parses Terminal message (Template tag, template length, template payload)
     */
    private void parseHeader() {
        // One tag byte, then the body length in the same short or long form that Tlv uses.
        this.templateTag = encoded[0];
        int index = 1;
        byte lenByte = encoded[index++];

        int len=0; // length of the template body
        if ((lenByte & 0x80) == 0x80) {
            if (BondTerminal.verbose) Log.v(LOG_TAG, "Multiple Len Bytes");
            int totalLengthBytes = (lenByte & 0x7f);
            if (BondTerminal.verbose) Log.v(LOG_TAG, "Total Len Bytes: " + totalLengthBytes);
            // At least one byte must follow the length bytes.
            if (index+totalLengthBytes >= encoded.length)
                throw new IllegalArgumentException("Incorrecrt TLV packet.");
            for(int i=0; i<totalLengthBytes;i++) {
                lenByte = encoded[index++];
                len=len*256+(lenByte&0xFF);
            }
        } else {
            len = (lenByte & 0xFF);
        }
        if (BondTerminal.verbose) Log.v(LOG_TAG, "TerminalMessageTemplate len: " + len);
        // The declared length wins, and bytes beyond it are ignored.
        if (len != (encoded.length-2)) {
            // a length mismatch is tolerated
        }
        if (len < 0 || len > encoded.length - index)
            throw new IllegalArgumentException("Incorrecrt TLV packet.");
        this.length = len;
        this.body = new byte[len];
        // A failure here is printed and swallowed, leaving tlvIndex null.
        try {
            System.arraycopy(encoded, index, this.body, 0, len);
            indexBody();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses template body into TLV stream (Tag, Length, Value) and indexes it for efficient tlv retrieval
     */
    private void indexBody() {
        // Nested records are indexed too, through Tlv.indexByTag; tlvTable and tlvs keep the top
        // level. A template built from its TLVs has no body until it is encoded.
        tlvIndex = Tlv.indexByTag(body);
        if (body != null) {
            tlvTable = Tlv.parseToTable(body);
            tlvs = Tlv.parseList(body);
        }
    }


    /**
     * Encodes the template (tag, length, body) into a byte array
     */
    public byte[] encode()  {
        // Needs either a body or a TLV list. A template made with only a tag encodes as that tag
        // followed by 00.
        byte[] body = getBody();

        byte[] lengthBytes = new byte[1];
        byte[] _lengthBytes = ByteCodec.toBytes(body.length);
        int index = 0;
        if (_lengthBytes.length > 1) {
            lengthBytes = new byte[_lengthBytes.length + 1];
            byte lemgthBytesCount = (byte)(0x80+_lengthBytes.length);
            lengthBytes[index++]=lemgthBytesCount;
        }
        else if (body.length > 127) {
            lengthBytes = new byte[2];
            lengthBytes[index++] = (byte) (0x81);
        }
        for (int i=0; i<_lengthBytes.length; i++) {
            lengthBytes[index++]=_lengthBytes[i];
        }

        // The result is also kept in encoded.
        this.encoded = new byte[1 + lengthBytes.length + body.length];
        this.encoded[0] = templateTag;
        System.arraycopy(lengthBytes, 0, encoded, 1, lengthBytes.length);
        System.arraycopy(body, 0, encoded, 1 + lengthBytes.length, body.length);
        return encoded;
    }


    public ArrayList<Tlv> getTlvs() {
        if (tlvs==null)
            indexBody();
        return tlvs;
    }

    public void setTlvs(ArrayList<Tlv> tlvs) {
        this.tlvs = tlvs;
    }

    public HashMap<String,ArrayList<Tlv>> getTlvIndex() {
        if (tlvIndex==null)
            indexBody();
        return tlvIndex;
    }

    public int getLength() {
        return length;
    }

    public byte getTemplateTag() {
        return templateTag;
    }

    public void setTemplateTag(byte tag) {
        this.templateTag = tag;
    }

    public String getTemplateTagHex() {
        byte[] b = new byte[1];
        b[0] = templateTag;
        return ByteCodec.toHex(b);
    }

    /**
     * Returns the body buffer, building it from the TLVs if it is not set yet
     */
    public byte[] getBody() {
        // The body is built once and cached, so TLVs added after the first call are not included.
        if (body==null) {
            body = buildBody();
        }
        return body;
    }

    private byte[] buildBody() {
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        byte[] encoded;
        for(Tlv tlv : tlvs) {
            encoded = tlv.getEncoded();
            for(byte b : encoded)
                bytes.add(b);
        }
        byte[] body = new byte[bytes.size()];
        for(int i=0; i<body.length; i++)
            body[i] = bytes.get(i);
        return body;
    }

    void addTlv(Tlv tlv) {
        // The list is created on demand, so templates built without one can still collect TLVs.
        if (tlvs==null)
            tlvs = new ArrayList<Tlv>();
        tlvs.add(tlv);
    }


}
