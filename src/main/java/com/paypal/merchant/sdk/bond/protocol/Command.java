/*
 * Builds framed commands for the terminal, each laid out as cla, ins, a length byte, the
 * CommandData bytes and a trailing XOR checksum over all the bytes before it. The constructors
 * work out the checksum and the wire bytes once, and the getters return them. getFragments splits
 * a payload too long for one frame into a chain of frames, where ins 0x01 means more follow and
 * 0x00 marks the last. The static factories wrap CommandData builders with the default cla 0x01
 * and ins 0x00.
 */
package com.paypal.merchant.sdk.bond.protocol;

import java.util.ArrayList;

class Command {
	
	private byte checksum;
	private byte cla;
	private byte ins;
	/**
	 * Held as a byte, so only the low eight bits of the data length are kept; 300 data bytes
	 * record 44.
	 */
	private byte length;
	private CommandData data;
	private byte[] bytes;
	/**
	 * Caps the payload size per frame in getFragments; the first fragment also reserves five bytes
	 * of it.
	 */
	private final static int MAX_LENGTH = 255;
	
	static final Command ABORT_TRANSACTION = new Command((byte)0x01, (byte)0x00, CommandData.ABORT_TRANSACTION);
	static final Command CHECK_BATTERY = new Command((byte)0x01, (byte)0x00, CommandData.CHECK_BATTERY);
	static final Command CHECK_TERMINAL_CONFIG = new Command((byte)0x01, (byte)0x00, CommandData.CHECK_TERMINAL_CONFIG);
	static final Command CHECK_TERMINAL_CONFIG_DETAILS = new Command((byte)0x01, (byte)0x00, CommandData.CHECK_TERMINAL_CONFIG_DETAILS);
	static final Command CHECK_P2PE_STATUS = new Command((byte)0x01, (byte)0x00, CommandData.CHECK_P2PE_STATUS);
	static final Command INIT_P2PE = new Command((byte)0x01, (byte)0x00, CommandData.INIT_P2PE);
	static final Command PROCESS_KEYS = new Command((byte)0x01, (byte)0x00, CommandData.PROCESS_KEYS);
	static final Command START_LISTENING = new Command((byte)0x01, (byte)0x00, CommandData.START_LISTENING);
	static final Command REQUEST_PIN_STATUS = new Command((byte)0x01, (byte)0x00, CommandData.REQUEST_PIN_STATUS);
	static final Command REQUEST_READY = new Command((byte)0x01, (byte)0x00, CommandData.REQUEST_READY);
	static final Command REQUEST_CARD_STATUS = new Command((byte)0x01, (byte)0x00, CommandData.REQUEST_CARD_STATUS);
	
	/**
	 * Wraps raw bytes in a CommandData with the fixed header values 0xDE, 0xD2, 0x00, 0x00 and
	 * frames it with cla 0x01, ins 0x00.
	 */
	public static Command parse(byte[] data){
		CommandData commandData = new CommandData(0xDE, 0xD2, 0x00, 0x00, data);
		Command command = new Command((byte)0x01, (byte)0x00, commandData);
		return command;
	}
	
	public Command(CommandData data){
		this((byte)0x01, (byte)0x00, data);
	}
	
	/**
	 * Example: cla 0x01, ins 0x00 and data bytes 10 20 give length 0x02 and checksum
	 * 01^00^02^10^20 = 0x33, so the frame is 01 00 02 10 20 33.
	 */
	public Command(byte cla, byte ins, CommandData commandData){
		this.cla = cla;
		this.ins = ins;
		this.length = (byte)commandData.getBytes().length;
		this.data = commandData;
		this.checksum = 0;
		this.checksum ^= cla;
		this.checksum ^= ins;
		this.checksum ^= this.length;
		byte[] dataBytes = commandData.getBytes();
		for(int i = 0; i < dataBytes.length; i++){
			this.checksum ^= dataBytes[i];
		}
		
		// The four extra bytes are cla, ins, length and checksum.
		this.bytes = new byte[4 + dataBytes.length];
		this.bytes[0] = this.cla;
		this.bytes[1] = this.ins;
		this.bytes[2] = this.length;
		System.arraycopy(dataBytes, 0, this.bytes, 3, dataBytes.length);
		this.bytes[this.bytes.length - 1] = this.checksum;
	}
	
	/**
	 * Frames the continuation chunks from getFragments from raw bytes with no CommandData, so
	 * getData returns null on those fragments.
	 */
	private Command(byte cla, byte ins, byte[] data) {
		this.cla = cla;
		this.ins = ins;
		this.length = (byte)data.length;
		this.checksum = 0;
		this.checksum ^= this.cla;
		this.checksum ^= this.ins;
		this.checksum ^= this.length;
		for(int i = 0; i < data.length; i++){
			this.checksum ^= data[i];
		}
		
		this.bytes = new byte[4 + data.length];
		this.bytes[0] = this.cla;
		this.bytes[1] = this.ins;
		this.bytes[2] = this.length;
		System.arraycopy(data, 0, bytes, 3, data.length);
		this.bytes[this.bytes.length -1] = this.checksum;
	}
	
	public CommandData getData(){
		return this.data;
	}
	
	public byte getLength(){
		return this.length;
	}
	
	public byte getChecksum(){
		return this.checksum;
	}
	
	public byte getCla(){
		return this.cla;
	}
	
	public byte getIns(){
		return this.ins;
	}
	
	public byte[] getBytes(){
		return this.bytes;
	}
	
	/**
	 * The size test uses the bare payload from getData, not the full getBytes. Example with a
	 * 600-byte payload: the first fragment carries 250 bytes rebuilt into a CommandData with the
	 * same header fields and ins 0x01, then raw chunks of 255 (ins 0x01, since 505 < 600) and 95
	 * (ins 0x00).
	 */
	public ArrayList<Command> getFragments(){
		ArrayList<Command> fragments = new ArrayList<Command>();
		byte[] dataBytes = this.data.getData();
		if(dataBytes.length + 5 > MAX_LENGTH){
			byte[] firstPart = new byte[MAX_LENGTH - 5];
			System.arraycopy(dataBytes, 0, firstPart, 0, firstPart.length);
			CommandData firstData = new CommandData(this.data.getCla(), this.data.getIns(), this.data.getP1(), this.data.getP2(), firstPart);
			fragments.add(new Command(this.cla, (byte)0x01, firstData));
			for(int i = firstPart.length; i < dataBytes.length; ){
				int len = Math.min(MAX_LENGTH, dataBytes.length - i);
				byte[] chunk = new byte[len];
				System.arraycopy(dataBytes, i, chunk, 0, len);
				fragments.add(new Command(this.cla, ((i + len) < dataBytes.length) ? (byte)0x01 : (byte)0x00, chunk));
				i += len;
			}
		}else{
			// A payload that fits is returned as this command unchanged, keeping its own ins.
			fragments.add(this);
		}
		return fragments;
	}

	/**
	 * Utility functions
	 */
	static Command writeChunk(int last, int p2, int offset, int length, int timeout){
		// The one-argument constructor supplies cla 0x01 and ins 0x00.
		return new Command(CommandData.fileChunkHeader(last, p2, offset, length, timeout));
	}
	
	static Command authorisation(long amount, int currencyCode, int counter, int transactionType){
		return new Command((byte)0x01, (byte)0x00, CommandData.authorisation(amount, currencyCode, counter, transactionType));
	}
	
	static Command raw(byte[] data){
		return new Command((byte)0x01, (byte)0x00, CommandData.continueTransaction(data));
	}
	
	static Command fromCardInfo(CardInfo info){
		// The card's hex string is turned into bytes and used as the application to select.
		return new Command((byte)0x01, (byte)0x00, CommandData.selectApplication(ByteCodec.hexToBytes(info.getHex())));
	}
	
	static Command createDefault(){
		return new Command((byte)0x01, (byte)0x00, 
				new CommandData(ByteCodec.hexToBytes("D20100011E0A09506C6561736520696E736572740A096F722073776970652063617264")));
	}
	
}
