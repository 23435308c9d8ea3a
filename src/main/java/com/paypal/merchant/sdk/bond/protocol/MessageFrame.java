/*
 * Reads or builds a frame laid out as cla, ins, lc, lc data bytes and a final le byte. Both
 * constructors fill the same fields, so the getters work for either. The data is copied out, and
 * when ins has its low bit clear it is also wrapped as an ApduResponse for toApdu.
 */
package com.paypal.merchant.sdk.bond.protocol;

class MessageFrame {
	private byte cla;
	private byte ins;
	private byte lc;
	private byte le;
	private byte[] data;
	private ApduResponse response;
	
	private byte[] bytes;
	
	public MessageFrame(byte[] bytes){
		this.bytes = bytes;
		parse();
	}
	
	public MessageFrame(byte cla, byte ins, byte lc, byte[] data, byte le){
		this.cla = cla;
		this.ins = ins;
		this.lc = lc;
		// lc is read unsigned, so 0xC8 gives 200 data bytes.
		int len = (int)(0xFF & this.lc);
		this.data  = new byte[len];
		this.bytes = new byte[4 + len];
		this.bytes[0] = cla;
		this.bytes[1] = ins;
		this.bytes[2] = lc;
		// The given data must hold at least lc bytes, or arraycopy throws.
		System.arraycopy(data, 0, this.bytes, 3, len);
		System.arraycopy(data, 0, this.data, 0, len);
		// An even ins is read as a response; an odd ins leaves toApdu() null.
		if((ins & 0x00000001) != 1){
			this.response = new ApduResponse(this.data);
		}
		this.le = le;
		this.bytes[len + 3] = le;
	}
	
	private void parse(){
		// Rejects frames of fewer than five bytes.
		if(this.bytes.length < 5){
			throw new IllegalArgumentException("apdu must be at least 2 bytes long");
		}
		this.cla = this.bytes[0];
		this.ins = this.bytes[1];
		this.lc = this.bytes[2];
		int len = (int)(0xFF & this.lc);
		this.data = new byte[len];
		System.arraycopy(this.bytes, 3, this.data, 0, len);
		if((ins & 0x00000001) != 1){
			this.response = new ApduResponse(this.data);
		}
		// le is always taken from the last byte, wherever lc ends.
		this.le = this.bytes[this.bytes.length - 1];
	}
	
	public byte[] getPayload(){
		return this.data;
	}
	
	public ApduResponse toApdu(){
		return this.response;
	}
	
	public byte getLc(){
		return this.lc;
	}
	
	public byte getLe(){
		return this.le;
	}
	
	public byte getCla(){
		return this.cla;
	}
	
	/**
	 * Returns the ins byte.
	 */
	public byte getFlags(){
		return this.ins;
	}
	
	public byte[] getBytes(){
		return this.bytes;
	}
	
	
}
