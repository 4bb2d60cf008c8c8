/*
 * Builds raw ISO 7816-4 style command APDUs for one version of a smart card, sends each through
 * the inherited sendCommand, and parses the replies where needed. The operations cover file
 * creation, selection and deletion, binary read and write, RSA and BAC key loading, card data
 * queries and activation; operations this version does not offer throw
 * UnsupportedVersionException. activateSecureMsging runs a BAC-style handshake: it derives keys
 * from the document number and dates, then exchanges challenges and authentication data, leaving
 * session state in bacKeyENC, bacKeyMAC, secureMessagingKey_ABA and SSC. createEncryptedCommand
 * and createDecryptedCommand then wrap and unwrap APDUs with that state, each incrementing SSC.
 * They must therefore run only after the handshake, in strict command/response order.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.security.SecureRandom;
import java.util.Random;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class CommandsV14 extends AbstractAkisCommands {
	
	/**
	 * Built once at class load through decode. Entry 0 is passed as the algorithm name to
	 * Crypto.computeHashValue, and entries 1, 2, 3, 4, 6 and 9 are used as RuntimeException
	 * messages.
	 */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Application identifier that generateSecureMessagingKey selects by name before the handshake,
	 * so later commands run under that application.
	 */
	protected static byte[] icaoAID=	new byte[]{(byte)0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
	/**
	 * Sent as P2 of the key-write command; writePrivateKey and writePublicKey both pass this
	 * value.
	 */
	protected static byte deletableKeyType=0x00;
	protected static byte undeletableKeyType=0x01;
	//KDFs for BAC Keys
	protected static byte[] c_ENC = {0x00, 0x00, 0x00, 0x01};
	/**
	 * Together with c_ENC, this is appended to the key seed in generateBACKeys. Counter 1 yields
	 * the encryption key and counter 2 yields the MAC key, so the two keys differ even though they
	 * come from one seed.
	 */
	protected static byte[] c_MAC = {0x00, 0x00, 0x00, 0x02};
	/**
	 * The 8-byte halves are parity-adjusted hash slices. The 24-byte arrays hold a||b||a, a
	 * two-key triple-DES layout, and are rewritten in place by every generateBACKeys call: first
	 * with handshake keys, then with session keys.
	 */
	protected byte[] bacKeyENC_a = new byte[8];
	protected byte[] bacKeyENC_b = new byte[8];
	protected byte[] bacKeyENC = new byte[24];
	protected byte[] bacKeyMAC_a = new byte[8];
	protected byte[] bacKeyMAC_b = new byte[8];
	protected byte[] bacKeyMAC = new byte[24];
	/**
	 * Send sequence counter, 8 bytes big-endian. It is seeded at the end of the handshake and
	 * incremented before every MAC computed on an outgoing command or incoming response.
	 */
	protected byte[] SSC = new byte[8]; 
	
	// XORs each character with a repeating 5-value key
	private static String decode(String encoded) {
		int[] key = {66, 3, 81, 72, 79};
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// XOR with the same key value at the same position cancels out, so applying decode
			// twice returns the input.
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Sets version-specific values on inherited fields: where the phase byte sits, file rules and
	 * types, and the P1/P2 pair that putData sends for each card setting. GetDataModes.atr is a
	 * static field, so this assignment changes it for every other user of GetDataModes as well.
	 */
	public CommandsV14(ICommandTransmitter shell, Version vers) {
		super(shell, vers);
		phaseBytePosition=8;
		fileAccessRules =new FileAccessRules((byte)0x30, (byte)0x30, (byte)0x30, (byte)0x00);
		fileTypes= new FileTypes((byte)0x01, (byte)0x01, (byte)0x01, (byte)0x01);
		this.putDataParam.flag1 = new P1P2((byte)0x01, (byte)0x01);
		this.putDataParam.flag2 = new P1P2((byte)0x01, (byte)0x02);
		this.putDataParam.flag3 = new P1P2((byte)0x01, (byte)0x06);
		this.putDataParam.configuration1 = new P1P2((byte)0x01, (byte)0x04);
		this.putDataParam.configuration2 = new P1P2((byte)0x01, (byte)0x05);
		this.putDataParam.bacErrorInfo = new P1P2((byte)0x01, (byte)0x07);
		this.putDataParam.cardTag = new P1P2((byte)0x01, (byte)0x03);
		this.putDataParam.AtsPrivateSpaceInfo = new P1P2((byte)0x01, (byte)0x09);
		this.putDataParam.userInfo = new P1P2((byte)0x01, (byte)0x08);
		GetDataModes.atr = (byte)0x0C;
	
	}

	@Override
	public void createBinaryEFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule fileAccessRule) 
	throws AkisException ,CardException ,UnsupportedVersionException{
		// CREATE FILE (INS E0) with CLA, P1 and P2 left at zero. Lc 0x0C covers the template 62
		// 0A, which holds 82 01 01, 83 02 FID and 86 01 30. For FID {01,02} the bytes are 00 E0 00
		// 00 0C 62 0A 82 01 01 83 02 01 02 86 01 30. FID must hold at least two bytes.
		byte[] command= new byte[17];
		command[1]=(byte) 0xE0;
		command[4]=(byte)0x0C;
		command[5]=(byte)0x62;
		command[6]=(byte)0x0A;
		command[7]=(byte)0x82;
		command[8]=(byte)0x01;
		command[9]=(byte)0x01;
		command[10]=(byte)0x83;
		command[11]=(byte)0x02;
		command[12]=FID[0];
		command[13]=FID[1];
		command[14]=(byte)0x86;
		command[15]=(byte)0x01;
		command[16]=(byte)0x30;
		sendCommand(command);	
	}

	@Override
	public void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType fileType, FileAccessRules.FileAccessRule fileAccessRule)
			throws AkisException, CardException {
		byte p2;
		// The short file identifier goes in the upper five bits. For example, SFI 5 becomes 0x28;
		// bits above the fifth are lost in the byte cast.
		p2=(byte)(SFI<<3);
		byte[] command= new byte[20];
		command[1]=(byte) 0xE0;
		// Lc and the template length are each three bytes larger than in createBinaryEFbyFID, to
		// make room for the added 88 01 SFI object.
		command[4]=(byte)0x0F;
		command[5]=(byte)0x62;
		command[6]=(byte)0x0D;
		command[7]=(byte)0x82;
		command[8]=(byte)0x01;
		command[9]=(byte)0x01;
		command[10]=(byte)0x83;
		command[11]=(byte)0x02;
		command[12]=FID[0];
		command[13]=FID[1];
		command[14]=(byte)0x86;
		command[15]=(byte)0x01;
		command[16]=(byte)0x30;
		command[17]=(byte)0x88;
		command[18]=(byte)0x01;
		command[19]=p2;
		sendCommand(command);	
	}

	@Override
	public void createDFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule fileAccessRule) 
	throws AkisException ,CardException {
		byte[] command= new byte[17];
		command[1]=(byte) 0xE0;
		command[4]=(byte)0x0C;
		command[5]=(byte)0x62;
		command[6]=(byte)0x0A;
		command[7]=(byte)0x82;
		command[8]=(byte)0x01;
		// Descriptor 0x38 in place of 0x01 marks the new file as a DF; the rest of the layout
		// matches createBinaryEFbyFID.
		command[9]=(byte)0x38;
		command[10]=(byte)0x83;
		command[11]=(byte)0x02;
		command[12]=FID[0];
		command[13]=FID[1];
		command[14]=(byte)0x86;
		command[15]=(byte)0x01;
		command[16]=(byte)0x30;
		sendCommand(command);
		
	}

	@Override
	public void createDFbyName(byte[] FID, byte[] DFname, FileTypes.FileType fileType, FileAccessRules.FileAccessRule fileAccessRule)
			throws AkisException, CardException {
		// Wraps the name as tag 84, then a one-byte length, then the name bytes.
		byte [] DFname_BER_TLV=new byte[DFname.length+2];
		DFname_BER_TLV[0]=(byte) 0x84;
		DFname_BER_TLV[1]= (byte) DFname.length;
		System.arraycopy(DFname, 0, DFname_BER_TLV, 2, DFname.length);
		
		byte[] Header= new byte[]{0x00, (byte)0xE0, 0x00, 0x00, 0, (byte)0x62 ,0};
		byte[] FIDDO=new byte[]{(byte) 0x82,0x01,0x38,(byte) 0x83,0x02,FID[0],FID[1]};
		byte[] Status=new byte[]{(byte)0x86, 0x01, 0x30};
		// Lc counts the template plus its own 62 tag and length byte, hence the extra 2. With a
		// 7-byte name, the parts are 7 + 9 + 3 = 19 (0x13) and Lc = 21 (0x15). The total command
		// is then 7 + 7 + 9 + 3 = 26 bytes, which equals 5 + Lc, because Header already carries
		// the 62 tag and the template length.
		Header[4] = (byte)(FIDDO.length+DFname_BER_TLV.length+Status.length+2);
		Header[6] = (byte)(FIDDO.length+DFname_BER_TLV.length+Status.length);
		byte[] command= new byte[Header.length+FIDDO.length+DFname_BER_TLV.length+Status.length];
		
		int counter=0;
		System.arraycopy(Header, 0, command, counter, Header.length);
		counter+=Header.length;
		System.arraycopy(FIDDO, 0, command, counter, FIDDO.length);
		counter+=FIDDO.length;
		System.arraycopy(DFname_BER_TLV, 0, command, counter, DFname_BER_TLV.length);
		counter+=DFname_BER_TLV.length;
		System.arraycopy(Status, 0, command, counter, Status.length);
		sendCommand(command);
		
	}

	@Override
	public void deleteCurrent() throws AkisException, CardException,
			UnsupportedVersionException {
		// A four-byte DELETE FILE (INS E4) with no data acts on the currently selected file.
		byte[] command= new byte[4];
		command[1]=(byte)0xE4;
		sendCommand(command);
		
	}

	@Override
	public void deleteByFIDUnderMF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException,
			UnsupportedVersionException {
		// Builds the same APDU as deleteByFIDUnderDF, since P1 depends only on fileLevel.
		deleteByFIDUnderDF(FID, fileLevel);
		
	}

	@Override
	public void deleteByFIDUnderDF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException,
			UnsupportedVersionException {
		// P1 is 1 when fileLevel is DF and 2 for any other level, followed by a 2-byte FID with Lc
		// 2.
		byte p1=(byte) (fileLevel==FileLevel.DF?0x01:0x02);
		byte command[]=new byte[7];
		command[1]=(byte)0xE4;
		command[2]=p1;
		command[4]=(byte)2;
		command[5]=FID[0];
		command[6]=FID[1];
		sendCommand(command);
		
	}

	@Override
	public void deleteDFByName(byte[] DFname) throws AkisException, CardException, UnsupportedVersionException {
		byte command[]=new byte[5];
		command[1]=(byte)0xE4;
		command[2]=(byte)0x04;
		byte[] com2 = new byte[command.length+DFname.length];
		// P1 4 selects the target by name, and Lc is the name length, cast to one byte.
		command[4]=(byte)DFname.length;
		System.arraycopy(command, 0, com2, 0, command.length);
		System.arraycopy(DFname, 0, com2, command.length, DFname.length);
		sendCommand(com2);
	}

	@Override
	public void deleteByFIDPathFromMF(byte[] path, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
		byte command[]=new byte[5];
		command[1]=(byte)0xE4;
		// P1 8 interprets the data as a path from the MF; deleteByFIDPathFromDF uses P1 9 for a
		// path from the current DF.
		command[2]=(byte)0x08;
		byte[] com2 = new byte[command.length+path.length];
		command[4]=(byte)path.length;
		System.arraycopy(command, 0, com2, 0, command.length);
		System.arraycopy(path, 0, com2, command.length, path.length);
		sendCommand(com2);
		
	}

	@Override
	public void deleteByFIDPathFromDF(byte[] path, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
		byte command[]=new byte[5];
		command[1]=(byte)0xE4;
		command[2]=(byte)0x09;
		byte[] com2 = new byte[command.length+path.length];
		command[4]=(byte)path.length;
		System.arraycopy(command, 0, com2, 0, command.length);
		System.arraycopy(path, 0, com2, command.length, path.length);
		sendCommand(com2);
		
	}

	@Override
	public void deleteByNamePathFromMF(byte[] path, FileLevel fileLevel) throws AkisException, CardException,
			UnsupportedVersionException {
		// This version offers no name-path deletion, so this method and deleteByNamePathFromDF
		// always throw.
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteByNamePathFromDF(byte[] path, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteParentDF() throws AkisException ,CardException, UnsupportedVersionException {
	
			byte command[]=new byte[4];
			command[1]=(byte)0xE4;
			// P1 3 with no data targets the parent of the current DF.
			command[2]=(byte)0x03;
			sendCommand(command);
	
	}

	@Override
	public void closeEF() throws CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public FCI selectMF() throws AkisException, CardException {
		// SELECT (INS A4) with P1 and P2 at zero and no data. The fifth byte is Le 0, so the card
		// may return its full FCI, which is parsed into an FCI object.
		byte[]command=new byte[5];
		command[1]=(byte)0xA4;
		byte[] response = sendCommand(command).getData();
		return new FCI(response);	
	}

	@Override
	public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException {
		
		byte [] command= new byte[8];
		command[1]=(byte) 0xA4;
		// Lc 2 carries the FID. The zero in the last of the 8 bytes is Le, asking for the FCI.
		command[4]=2;
		command[5]=FID[0];
		command[6]=FID[1];
		byte[] response = sendCommand(command).getData();
		return new FCI(response);
	}


	@Override
	public FCI selectChildDF(byte[] FID) throws AkisException, CardException {
		byte [] command= new byte[8];
		command[1]=(byte) 0xA4;
		// P1 1 selects a child DF; selectEFUnderDF uses P1 2 and selectParentDF uses P1 3 with no
		// data.
		command[2]=1;
		command[4]=2;
		command[5]=FID[0];
		command[6]=FID[1];
		byte[] response = sendCommand(command).getData();
		return new FCI(response);
	}

	

	@Override
	public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException {
		byte [] command= new byte[8];
		command[1]=(byte) 0xA4;
		command[2]=2;
		command[4]=2;
		command[5]=FID[0];
		command[6]=FID[1];
		byte[] response = sendCommand(command).getData();
		return new FCI(response);
	}

	@Override
	public FCI selectParentDF() throws AkisException, CardException {
		byte [] command= new byte[5];
		command[1]=(byte) 0xA4;
		command[2]=3;
		byte[] response = sendCommand(command).getData();
		return new FCI(response);
	}

	@Override
	public FCI selectDFByName(byte[] name) throws AkisException, CardException {
		// P1 4 selects by name. The command is header, name, then a trailing Le 0; the 7-byte
		// icaoAID yields a 13-byte command.
		byte[] commandHead=new byte[]{0x00,(byte) 0xA4,0x04,0x00,(byte)name.length};
		byte[] command=new byte[commandHead.length+name.length+1];
		int counter=0;
		System.arraycopy(commandHead, 0, command, counter, commandHead.length);
		counter+=commandHead.length;
		System.arraycopy(name, 0, command, counter, name.length);
		counter+=name.length;
		command[counter]=0;
		byte[] response = sendCommand(command).getData();
		return new FCI(response);	
	}

	@Override
	public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {
		// P1 8 reads the data as a path from the MF; selectFromDFByPath uses P1 9 for a path from
		// the current DF. The layout otherwise matches selectDFByName.
		byte[] commandHead=new byte[]{0x00,(byte) 0xA4,0x08,0x00,(byte)path.length};
		byte[] command=new byte[commandHead.length+path.length+1];
		int counter=0;
		System.arraycopy(commandHead, 0, command, counter, commandHead.length);
		counter+=commandHead.length;
		System.arraycopy(path, 0, command, counter, path.length);
		counter+=path.length;
		command[counter]=0;
		byte[] response = sendCommand(command).getData();
		return new FCI(response);	
	}

	@Override
	public FCI selectFromDFByPath(byte[] path) throws AkisException,CardException {
		byte[] commandHead=new byte[]{0x00,(byte) 0xA4,0x09,0x00,(byte)path.length};
		byte[] command=new byte[commandHead.length+path.length+1];
		int counter=0;
		System.arraycopy(commandHead, 0, command, counter, commandHead.length);
		counter+=commandHead.length;
		System.arraycopy(path, 0, command, counter, path.length);
		counter+=path.length;
		command[counter]=0;
		byte[] response = sendCommand(command).getData();
		return new FCI(response);	
	}

	
	@Override
	public byte[] readFileBySelectingUnderActiveDF(byte[] FID) throws AkisException, CardException {
		byte [] fileContents=null;
		// The file size comes from the FCI returned by selecting the EF. A size of zero or less
		// skips reading, and the method returns null.
		int desiredLength=selectEFUnderDF(FID).getFileLength();
		if (desiredLength>0){
		fileContents=new byte[desiredLength];
		int contsize=desiredLength;
		int offset=0;
		while (contsize>0){
			// The offset is split into P1 (high byte) and P2 (low byte). Le 0 lets the card return
			// as much as it will per call, and each reply's length advances the offset. If the
			// card returns 256 bytes per call for a 600-byte file, the reads happen at offsets 0,
			// 0x0100 and 0x0200, and the last read gets 88 bytes.
			byte p1=(byte) ((offset&0xff00) >>8);
			byte p2=(byte) (offset&0x00ff);
			byte[] command=new byte[5];
			command[1]=(byte)0xB0;
			command[2]=p1;
			command[3]=p2;
			final ResponseAPDU res = sendCommand(command);
            System.arraycopy(res.getData(), 0, fileContents, offset, res.getData().length);
            contsize-=res.getData().length;
            offset+=res.getData().length;
		}
		}
		return fileContents;
	}
	
	@Override
	public void updateBinaryFile(byte[] contents) throws AkisException, CardException {
		
		// Writes to the currently selected EF with UPDATE BINARY (INS D6), in chunks of at most
		// 0xC4 (196) bytes. For 500 bytes the chunks go to offsets 0, 0x00C4 and 0x0188, with
		// sizes 196, 196 and 108. An empty array sends nothing.
		int index= 0;
		int contsize=contents.length;
		
	    while(contsize > 0) {
	    	
	    	byte p1 = (byte)((index & 0xff00) >> 8);
	    	byte p2 = (byte)(index & 0xff);
		    byte[] header = new byte[]{0x00, (byte)0xD6, p1, p2, 0};
		    int chunkSize;
		    if(contsize > 0xC4)
		    	chunkSize = 0xC4;
		    else
		    	chunkSize = contsize;
		    header[4] = (byte)chunkSize;
		    byte[] command=new byte[header.length+chunkSize];
		    System.arraycopy(header, 0, command, 0, header.length);
		    System.arraycopy(contents, index, command, header.length, chunkSize);
		    sendCommand(command);
		    index += chunkSize;
		    contsize -= chunkSize;
		    }
	    
	}

    @Override
    public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
        // Proprietary CLA 80, INS 1F, with P1 and P2 at zero, lists the keys. Reply byte 2 is the
        // count, and 4-byte entries start at offset 5: entry byte 0 is the key ID and entry byte 2
        // holds the property bits.
        byte[] command=new byte[5];
        command[0]=(byte)0x80;
        command[1]=(byte)0x1F;
        ResponseAPDU res=sendCommand(command);
        byte [] datam=res.getData();
        byte length=datam[2];
        int offset=5;
        AkisKey[] keys = new AkisKey[length];
        for (int i=0; i<length ;i++){
            byte id= datam[offset+i*4];
            byte propft =datam[offset+2+i*4];
            KeyType type= null;
            // The low-five-bits test runs first, so a value such as 0x7F counts as private even
            // though it also has bits 0x60 set.
            if ((propft & 0x1f) ==0x1f)
                type= KeyType.PRIVATE_RSA;
            else if ((propft & 0x60) == 0x60)
                type= KeyType.PUBLIC_RSA;
            else {
                type = KeyType.UNKNOWN;
            }
            keys[i] = new AkisKey(id, type);
        }
        return keys;
    }
    
    @Override
    public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command=new byte[5];
        command[0] = (byte)0x80;
        command[1] = (byte)0x1F;
        // P1 0x40 asks for the public exponent of key keyID; getModulus sends P1 0x20 for the
        // modulus.
        command[2] = (byte)0x40;
        command[3] = keyID;
        ResponseAPDU res=sendCommand(command);
        return res.getData();
    }
    
    @Override
    public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command=new byte[5];
        command[0] = (byte)0x80;
        command[1] = (byte)0x1F;
        command[2] = (byte)0x20;
        command[3] = keyID;
        ResponseAPDU res=sendCommand(command);
        return res.getData();
    }

    @Override
    public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[]{(byte)0x80,0x1F,0x00,0x00,0x00};
        ResponseAPDU tx = null;
        int maxID =0;
        try {    
            tx = sendCommand(command);
        } catch (AkisException e) {
            // Status 0x6419 from the listing command means there are no keys, so this returns 0;
            // any other card error propagates.
            if(e.getErrorCode()== 0x6419)
                return 0;
            else throw e;
        }
        byte [] datam=tx.getData();
        for (int i=0; i < datam[2]; i++) {
            // IDs are compared as signed bytes starting from 0, so the result lies between 0 and
            // 127.
            maxID = (datam[5+i*4] > maxID ? datam[5+i*4] : maxID);
        }
        return maxID;
    }
    
    @Override
    public void writePrivateKey(RSAKeyFields RSAPrivateKey, int desiredKeyLocation) throws AkisException, CardException, UnsupportedVersionException {
        // Each CRT component is sent as its own writeKey call, with tags D1 to D5 in this order
        // and all to the same location. The length byte is the component length cast to one byte;
        // for example, a 128-byte prime gets 0x80.
        byte[] dataToBeSent = new byte[RSAPrivateKey.prime_1.length+2];
        dataToBeSent[0]=(byte) 0xD1;
        dataToBeSent[1]= (byte) RSAPrivateKey.prime_1.length;
        System.arraycopy(RSAPrivateKey.prime_1, 0, dataToBeSent, 2, RSAPrivateKey.prime_1.length);
        writeKey(dataToBeSent, deletableKeyType, desiredKeyLocation);
        dataToBeSent = new byte[RSAPrivateKey.prime_2.length+2];
        dataToBeSent[0]=(byte) 0xD2;
        dataToBeSent[1]= (byte) RSAPrivateKey.prime_2.length;
        System.arraycopy(RSAPrivateKey.prime_2, 0, dataToBeSent, 2, RSAPrivateKey.prime_2.length);
        writeKey(dataToBeSent, deletableKeyType, desiredKeyLocation);
        dataToBeSent = new byte[RSAPrivateKey.exponent_1.length+2];
        dataToBeSent[0]=(byte) 0xD3;
        dataToBeSent[1]= (byte) RSAPrivateKey.exponent_1.length;
        System.arraycopy(RSAPrivateKey.exponent_1, 0, dataToBeSent, 2, RSAPrivateKey.exponent_1.length);
        writeKey(dataToBeSent, deletableKeyType, desiredKeyLocation);
        dataToBeSent = new byte[RSAPrivateKey.exponent_2.length+2];
        dataToBeSent[0]=(byte) 0xD4;
        dataToBeSent[1]= (byte) RSAPrivateKey.exponent_2.length;
        System.arraycopy(RSAPrivateKey.exponent_2, 0, dataToBeSent, 2, RSAPrivateKey.exponent_2.length);
        writeKey(dataToBeSent, deletableKeyType, desiredKeyLocation);
        dataToBeSent = new byte[RSAPrivateKey.coefficient.length+2];
        dataToBeSent[0]=(byte) 0xD5;
        dataToBeSent[1]= (byte) RSAPrivateKey.coefficient.length;
        System.arraycopy(RSAPrivateKey.coefficient, 0, dataToBeSent, 2, RSAPrivateKey.coefficient.length);
        writeKey(dataToBeSent, deletableKeyType, desiredKeyLocation);
    }
    
    @Override
    public void writePublicKey(RSAKeyFields RSAPublicKey, int desiredKeyLocation) throws AkisException, CardException, UnsupportedVersionException {
        byte[] dataToBeSent = new byte[RSAPublicKey.public_Exponent.length+2];
        dataToBeSent[0]=(byte) 0xD6;
        // A 256-byte value gets length byte 0. A 2048-bit modulus gives 258 bytes of data, which
        // writeKey splits into chained pieces of 230 and 28 bytes.
        dataToBeSent[1]= (byte) ((RSAPublicKey.public_Exponent.length == 256)?(byte)0:RSAPublicKey.public_Exponent.length);
        System.arraycopy(RSAPublicKey.public_Exponent, 0, dataToBeSent, 2, RSAPublicKey.public_Exponent.length);
        writeKey(dataToBeSent, deletableKeyType, desiredKeyLocation);
        dataToBeSent = new byte[RSAPublicKey.modBytes.length+2];
        dataToBeSent[0]=(byte) 0xD7;
        dataToBeSent[1]= (byte) ((RSAPublicKey.modBytes.length == 256)?(byte)0:RSAPublicKey.modBytes.length);
        System.arraycopy(RSAPublicKey.modBytes, 0, dataToBeSent, 2, RSAPublicKey.modBytes.length);
        writeKey(dataToBeSent, deletableKeyType, desiredKeyLocation);
    }
    
 
    protected void writeKey(byte[] desiredKey,byte isUnDeletable, int desiredKeyLocation) throws AkisException, CardException{
        // P1 is the location with bit 0x80 set, which distinguishes a write from deleteKey's bare
        // location. P2 is the deletable flag.
        byte[] commandHead = new byte[]{(byte)0x80,0x1E,(byte)(desiredKeyLocation|0x80),isUnDeletable};
        if (desiredKey.length > 230){
            int remaining = desiredKey.length;
            int offset= 0;
            do{
                // Pieces are at most 230 bytes, and every piece but the last sets CLA bit 0x10
                // (command chaining). For 258 bytes, the first piece is 230 bytes with CLA 0x90,
                // and the second is 28 bytes with CLA 0x80. After that, remaining drops from 28 to
                // -202 and the loop ends.
                int desiredPositionToBeSend = (remaining > 230? 230 : remaining);
                byte[] command= new byte[commandHead.length+desiredPositionToBeSend+1];
                System.arraycopy(commandHead, 0, command, 0, commandHead.length);
                command[commandHead.length]= (byte) desiredPositionToBeSend;
                System.arraycopy(desiredKey, offset, command, commandHead.length+1, desiredPositionToBeSend);
                // chained command while more data follows
                if (remaining > 230 )
                    command[0]|=0x10;
                sendCommand(command);
                remaining-=230;
                offset+=desiredPositionToBeSend;
            } while (remaining > 0);
        }
        else{
            byte[] command= new byte[commandHead.length+desiredKey.length+1];
            command[commandHead.length]= (byte) desiredKey.length;
            System.arraycopy(commandHead, 0, command, 0, commandHead.length);
            System.arraycopy(desiredKey, 0, command, commandHead.length+1, desiredKey.length);
            sendCommand(command);
        }
    }
    
    
    @Override
	public void writeBACKey(byte[] bacKey, byte keyKind, byte keyLocation) throws AkisException, CardException, UnsupportedVersionException {
		// The fixed offsets assume a 16-byte key. The result is B1 08, the first 8 key bytes, B3
		// 08, then the last 8 key bytes: 20 bytes in all, sent with Lc 20.
		byte[] modifiedBacKey=new byte[bacKey.length+4];
		modifiedBacKey[0]=(byte)0xB1;
		modifiedBacKey[1]=(byte)0x08;
		modifiedBacKey[10]=(byte)0xB3;
		modifiedBacKey[11]=(byte)0x08;
		System.arraycopy(bacKey,0,modifiedBacKey, 2,bacKey.length/2 );
		System.arraycopy(bacKey,bacKey.length/2,modifiedBacKey, 12,bacKey.length/2);
		byte[] commandHead = new byte[]{(byte)0x80,0x1E,(byte)(keyLocation|0x80),keyKind};
		byte[] command= new byte[commandHead.length+modifiedBacKey.length+1];
	    command[commandHead.length]= (byte) modifiedBacKey.length;
	    System.arraycopy(commandHead, 0, command, 0, commandHead.length);
	    System.arraycopy(modifiedBacKey, 0, command, commandHead.length+1, modifiedBacKey.length);
	    sendCommand(command);
	}
    

	@Override
	public void deleteKey(int keyLocation) throws AkisException, CardException {
		// Same INS 1E as key writing, but P1 is the location without bit 0x80, P2 is 0 and there
		// is no data.
		byte[]command= new byte[]{(byte)0x80, 0x1E, (byte)keyLocation, 0};
		sendCommand(command);
	}
	
	@Override
	public void putData(P1P2 p1p2, byte[] data) throws CardException{
		// A null pair, null data or empty data is rejected before anything is sent.
		if(p1p2==null || data == null || data.length==0)
			throw new RuntimeException(strings[4]);
		
		byte[] command = new byte[5 + data.length];
		byte[] head = new byte[]{0x00, (byte)0xDA, p1p2.getp1(), p1p2.getp2()};
		System.arraycopy(head, 0, command, 0, head.length);
		command[4] = (byte)data.length;
		System.arraycopy(data, 0, command, 5, 1);
		// The loop copies every data byte after the 5-byte header; Lc is the data length cast to
		// one byte.
		for(int i=0; i<data.length; i++)
			command[5 + i] = data[i];
		sendCommand(command);
	}


	@Override
	public byte[] getData(byte getDataMode) throws AkisException ,CardException{
		int length=0;
		byte[] command = new byte[5];
		// GET DATA (INS CA) with P1 1 and P2 as the mode. Le is the reply length expected for that
		// mode, and a mode not listed leaves Le at 0. The comparisons read the current static
		// GetDataModes values, including the atr value set by the constructor.
		command[1]= (byte)0xCA;
		command[2]= 0x01;
		command[3]= getDataMode;
		
		/////the expected response length depends on the mode specified
		if(getDataMode==GetDataModes.copyright)
			length = 0x17;
		else if(getDataMode==GetDataModes.chip)
			length = 2;
		else if(getDataMode==GetDataModes.atr)
			length = 0x12;
		else if(getDataMode==GetDataModes.memory)
			length = 0x0B;
		else if(getDataMode==GetDataModes.cardType)
			length = 1;
		else if(getDataMode==GetDataModes.system)
			length = 0x51;
		else if(getDataMode==GetDataModes.romCheckSum)
			length = 2;
		
		command[command.length-1] = (byte)length;
		
		ResponseAPDU tx = sendCommand(command);
		return tx.getData();
	}


	
	@Override
	protected byte[] getSerialGetData() throws AkisException ,CardException{
		byte[] st = getData(GetDataModes.system);
		byte[] serialNumber = new byte[8];
		// The serial number is the 8 bytes at offsets 0x39 to 0x40 of the system data block, which
		// must be at least 69 bytes long.
		if(st.length < 69)
			throw new RuntimeException(strings[9]);

		System.arraycopy(st, 0x39, serialNumber, 0, 0x08);
		return serialNumber;
	}


	@Override
	protected byte[] getSerialGetDataForActivation() throws AkisException ,CardException{
		return getSerialGetData();
	}


	@Override
	public int getEmptyMemory() throws AkisException, CardException{
		byte[] systemInfo = getData(GetDataModes.system);
		// Bytes 0x4C to 0x4E form a big-endian 24-bit count. For 01 02 03: 0x01 << 8 = 0x100, then
		// (0x100 + 0x02) << 8 = 0x10200, plus 0x03 gives 0x10203 = 66051.
		int byte123 = (0xFF & systemInfo[0x4c]) << 8;
		int byte23 = (byte123 + (0xFF & systemInfo[0x4d])) << 8;
		return byte23 + (0xFF & systemInfo[0x4e]);
	}


	@Override
	public void activate(byte[] activationMessage) throws AkisException,CardException{
		// 0x85 = 5 header bytes + 128 message bytes. Only the first 128 bytes of activationMessage
		// are sent, so it must hold at least that many.
		byte[] command = new byte[0x85];
		byte[] header = new byte[]{(byte)0x80, (byte)0x86, 0x00, 0x00, (byte)0x80};
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(activationMessage, 0, command, header.length, 0x80);
		sendCommand(command);
	}


	@Override
	public void verifyInit(byte[] initialKey) throws AkisException,	CardException{
		// 0x15 = 5 header bytes + 16 key bytes. Only the first 16 bytes of the key are sent;
		// verifyPerso builds the same layout.
		byte[] command = new byte[0x15];
		// the card's own header is not part of this source: VERIFY, proprietary class, key reference 1
		byte[] header = new byte[]{(byte)0x80, 0x20, 0x00, 0x01, 0x10};
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(initialKey, 0, command, header.length, 0x10);
		sendCommand(command);
	}


	@Override
	public void verifyPerso(byte[] personalizationKey) throws AkisException, CardException{
		byte[] command = new byte[0x15];
		// the card's own header is not part of this source: VERIFY, proprietary class, key reference 2
		byte[] header = new byte[]{(byte)0x80, 0x20, 0x00, 0x02, 0x10};
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(personalizationKey, 0, command, header.length, 0x10);
		sendCommand(command);
	}


	@Override
	protected byte[] exchangeChallenge(byte[] encryptedRandomNumber) throws AkisException, CardException {
		// Same CLA and INS as activate, with Lc 0x80. Index 0x85 is the last byte only when the
		// input is exactly 128 bytes; the command is then 134 bytes long and ends with Le 0x10.
		byte[] command = new byte[encryptedRandomNumber.length + 6];
		command[0] = (byte)0x80;
		command[1] = (byte)0x86;
		command[2] = (byte)0x00;
		command[3] = (byte)0x00;
		command[0x04] = (byte)0x80;
		command[0x85] = (byte)0x10;
		System.arraycopy(encryptedRandomNumber, 0, command, 0x05, encryptedRandomNumber.length);
		
		ResponseAPDU tx = sendCommand(command);
		return tx.getData();
	}
	

	/*********************************************************/
	// OTHER FUNCTIONS
	/*********************************************************/
	@Override
	public byte[] getChallenge(int length) throws AkisException, CardException, UnsupportedVersionException {
		byte[] command = new byte[5];
		
		command[1] = (byte)0x84;
		
		// GET CHALLENGE (INS 84) always asks for 8 bytes through Le, whatever length is passed.
		command[0x4] = (byte)0x08;

		ResponseAPDU tx = sendCommand(command);
		return tx.getData();
	}


	@Override
	public void verify(byte[] aPin, boolean isGlobal) throws AkisException,CardException, UnsupportedVersionException{
			// This version has no PIN or PUK handling, so this method and each one through
			// changeMFPUK always throw.
			throw new UnsupportedVersionException();
	}


	@Override
	public void verify(byte pinNo, byte[] aPin, boolean isGlobal) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public void unlockDFPIN(byte[] customFID, byte[] puk, byte[] newPIN) throws AkisException,	CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public void unlockMFPIN(byte[] puk, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public void changeDFPIN(byte[] customFID, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public void changeDFPUK(byte[] customFID, byte[] oldPUK, byte[] newPUK)	throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public void changeMFPIN(byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public void changeMFPUK(byte[] oldPUK, byte[] newPUK) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	public byte[] mutualAuthenticate(byte[] csum) throws AkisException, CardException{
		byte[] command = new byte[5];
		// INS 82 with Lc 0x28 (40) carries the 32-byte ciphertext and 8-byte MAC from the
		// handshake, followed by Le 0x28. That makes a 46-byte command, and csum must be 40 bytes.
		command[1] = (byte)0x82;
		command[4] = (byte)0x28;
		
		byte[] commandHead = new byte[command.length];
		System.arraycopy(command, 0, commandHead, 0, command.length);
		
		command = new byte[commandHead.length + 0x28 + 1];
		command[command.length - 1] = (byte)0x28;
		
		System.arraycopy(commandHead, 0, command, 0, commandHead.length);
		System.arraycopy(csum, 0, command, commandHead.length, csum.length);
		
		ResponseAPDU tx = sendCommand(command);
		return tx.getData();	
	}


	@Override
	public void mse(byte keyIDs) throws AkisException, CardException,	UnsupportedVersionException{
		// Security environment, PSO and signing are not offered in this version, so these three
		// methods always throw.
		throw new UnsupportedVersionException();
	}


	@Override
	public byte[] pso(P1P2 p1p2, byte[] transferredData) throws AkisException,	CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public byte[] sign(byte[] digestOfATransaction, byte keyID) throws AkisException,	CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}


	@Override
	public void activateSecureMsging(String docNumber, String bDay, String eDate )	throws CardException, UnsupportedVersionException {
		decideSecureMessageKeyGeneratingKey();
		generateSecureMessagingKey(docNumber, bDay, eDate);
		// The flag is set only if key generation returns without throwing.
		isSecureMessagingActive=true;
	}
	

	@Override
	protected void decideSecureMessageKeyGeneratingKey()
			throws AkisException, CardException {
	}

	@Override
	protected void generateSecureMessagingKey()	throws AkisException, CardException,UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	protected void generateSecureMessagingKey(String docNumber,	String BDay, String EDate) throws AkisException, CardException,	UnsupportedVersionException {
		
		//////////////////////////////////////////////////////////
		//Selecting ICAO aid is needed in further command execution
		selectMF();
		selectDFByName(icaoAID);
		
		
		// The seed comes from the document number, birth date and expiry date, each followed by
		// its check digit.
		byte[] Kseed = calculateKSeed(docNumber, BDay, EDate);	
		generateBACKeys(Kseed);
		
		// The card's 8-byte challenge; the host's own challenge and 16-byte key share come from
		// SecureRandom below.
		byte[] rndICC = getChallenge(0x08);

		byte[] rndIFD = new byte[0x08];
		Random rand = new SecureRandom();
		rand.nextBytes(rndIFD);
		byte[] rndK = new byte[0x10];
		rand.nextBytes(rndK);
		
		// S = rndIFD || rndICC || rndK, 32 bytes. It is encrypted with the handshake ENC key, and
		// the ciphertext is MACed with the handshake MAC key, giving the 40-byte authentication
		// data.
		byte[] S = new byte[0x20];
		System.arraycopy(rndIFD, 0, S, 0, 0x08);
		System.arraycopy(rndICC, 0, S, 0x08, 0x08);
		System.arraycopy(rndK, 0, S, 0x10, 0x10);
		
		byte[] eIFD = Crypto.triDesCBC(bacKeyENC, S, true);					// eIFD
		byte[] mIFD = Crypto.retailMacDes(eIFD, bacKeyMAC);					// mIFD
		
		byte eIFDKifd[] = new byte[0x28];
		System.arraycopy(eIFD, 0, eIFDKifd, 0, 0x20);
		System.arraycopy(mIFD, 0, eIFDKifd, 0x20, 0x08);
		
		// The card answers with 32 bytes of ciphertext followed by an 8-byte MAC.
		byte[] CSUm = mutualAuthenticate(eIFDKifd);
	
		byte[] eICC = new byte[0x20];
		byte[] mICC = new byte[0x08];
		System.arraycopy(CSUm, 0, eICC, 0, 0x20);
		System.arraycopy(CSUm, 0x20, mICC, 0, 0x08);
		
		byte[] R = Crypto.triDesCBC(bacKeyENC, eICC, false);		// R
		
		byte KSEEDicc[] = new byte[16];
		// Bytes 16 to 31 of the decrypted reply are the card's key share.
		System.arraycopy(R, 16, KSEEDicc, 0, 16);
		byte[] mICCm = Crypto.retailMacDes(eICC, bacKeyMAC);		// mICCm
		
		//Check if mICCm equals to mICC
		for(int i=0; i<8; i++)
			if(mICCm[i] != mICC[i])
				throw new RuntimeException(strings[6]);
		
		// The session seed is the XOR of both key shares. Regenerating overwrites the handshake
		// keys, so bacKeyMAC now holds the session MAC key used by createDataBlock8E and
		// createDecryptedCommand.
		byte[] KSEED_ABA = Conversions.xor(rndK, KSEEDicc);
		generateBACKeys(KSEED_ABA);
		
		// Copies the session ENC key into secureMessagingKey_ABA as a||b||a, the 24-byte form used
		// by triDesCBC in the wrapping methods.
		System.arraycopy(bacKeyENC, 0, secureMessagingKey_ABA, 0, 16);
		System.arraycopy(bacKeyENC_a, 0, secureMessagingKey_ABA, 16, 8);
		
		///////////////////////////////////////////////////////////
		//Starting value of SSC(Secure Message Send Sequence Counter)
		//RND icc[4B..7B] | RND ifd[4B..7B]
		System.arraycopy(rndICC,4, SSC, 0, 4);
		System.arraycopy(rndIFD,4, SSC, 4, 4);
		
	}


	@Override
	protected byte[] createDecryptedCommand(byte[] encryptedResponse) throws AkisException {
		int length=encryptedResponse.length;
		byte[] status=new byte[2];
		byte[] macApdu=new byte[8];
		byte[] decipheredDataObject87=null;
		int lengthToSkip=4;
		int statusIndex=2;
		int macIndex=6;
	
		int iterateCount=0;
		
		//looking for 87 DO
		if(length>16 && encryptedResponse[0]==(byte)0x87){ 
			// A reply longer than 16 bytes that starts with tag 87 carries encrypted data. In the
			// short form (87 L 01 ...), 3 bytes are skipped and L-1 bytes of ciphertext follow.
			// With L = 0x11, 16 bytes are copied from index 3, tag 99 sits at 19, the status at 21
			// to 22, tag 8E at 23 and the MAC at 25 to 32.
			iterateCount=(0xff&encryptedResponse[1])+2;	
		 ///long form of length needs to be treated specially
			if(encryptedResponse[1]==(byte)0x82){ 
				iterateCount=((0xff&encryptedResponse[2])*256+(0xff&encryptedResponse[2])+3);
				lengthToSkip=5;
				}
			if(encryptedResponse[1]==(byte)0x81){ 
				// The 0x81 form (87 81 L 01 ...) has one more length byte, so 4 bytes are skipped.
				iterateCount=((0xff&encryptedResponse[2])+3);
				lengthToSkip=4;
				}
			else{
				iterateCount=((0xff&encryptedResponse[1])+2);
				lengthToSkip=3;
				}
			
		    int lengthToCopy=iterateCount - lengthToSkip;
		    statusIndex+=iterateCount;
		    macIndex+=iterateCount;
		    byte[] ENC = new byte[lengthToCopy];
		    System.arraycopy(encryptedResponse, lengthToSkip, ENC, 0, lengthToCopy);
		    // The ciphertext is decrypted with the session key, and the padding is then removed.
		    decipheredDataObject87= Crypto.unPadData(Crypto.triDesCBC(secureMessagingKey_ABA, ENC, false));
		}
		//looking for 87 DO end
		
		
			if(encryptedResponse[statusIndex-2] == (byte)0x99){
				// Without an 87 object, the reply must start 99 02 SW1 SW2, followed by 8E 08 and
				// the 8-byte MAC. A missing 99 or 8E tag throws.
				System.arraycopy(encryptedResponse, statusIndex ,status, 0, 2); 
			}	
			else
				throw new RuntimeException(strings[3]);
				
		   
			if(encryptedResponse[macIndex-2]==(byte)0x8e){
			    System.arraycopy(encryptedResponse, macIndex ,macApdu, 0, macApdu.length);
			    }	
			else
				throw new RuntimeException(strings[1]);
		
		
		// SSC must advance before the MAC check, matching the increment done for the command that
		// produced this reply.
		incrementSSC();
		// The MAC input is SSC followed by every reply byte except the last 12, and it is checked
		// with the session MAC key; a mismatch throws.
		byte[] apdu = new byte[8 + encryptedResponse.length - 12];  //8||EN
		byte[] EN = new byte[encryptedResponse.length - 12];
		
		System.arraycopy(encryptedResponse, 0, EN, 0, encryptedResponse.length - 12);
		System.arraycopy(SSC, 0, apdu, 0, 8);
		System.arraycopy(EN, 0, apdu, 8, EN.length);

		byte[] mac_ = Crypto.retailMacDes(apdu, bacKeyMAC);
		for(int i=0; i<8; i++)
			if(mac_[i] != macApdu[i])
				throw new RuntimeException(strings[2]);
		
		byte[] decipheredDataWithoutObject99=null;
		
		//87 DO is optional
		if(decipheredDataObject87!=null){
			// Returns the plaintext followed by the two status bytes, or just the status bytes
			// when no 87 object was present.
			decipheredDataWithoutObject99 =new byte[decipheredDataObject87.length + 2];
			System.arraycopy(decipheredDataObject87, 0, decipheredDataWithoutObject99, 0, decipheredDataObject87.length);
		    System.arraycopy(status, 0, decipheredDataWithoutObject99, decipheredDataObject87.length, 2);
			return decipheredDataWithoutObject99;		
		}
		else{
			decipheredDataWithoutObject99 =new byte[2];
		    System.arraycopy(status, 0, decipheredDataWithoutObject99, 0, 2);
			return decipheredDataWithoutObject99;		
		}
			
			
	}


	@Override
	protected byte[] createEncryptedCommand(byte[] command) throws AkisException{
		int lengthOfDataObject8E = 10;
		int lengthOfDataObject87 = 0;
		int lengthOfDataObject97 = 0;

		int length=command.length;
		// The 87 object holds Lc rounded up to the next multiple of 8, a full extra block when Lc
		// is already a multiple, plus tag, length and indicator bytes. For example, Lc 10 gives 16
		// + 3 = 19 and Lc 16 gives 24 + 3 = 27.
		if(length>5)
			lengthOfDataObject87 = 8 - ((command[4]) & 0xFF) % 8 + ((command[4]) & 0xFF) + 3;
			
		if(length>5){
			// the padded length, not Lc, decides the form of the 87 length
			if((command[4]&0xFF) >= 248)
				lengthOfDataObject87 = 8 - ((command[4]) & 0xFF) % 8 + ((command[4]) & 0xFF) + 5;
			else if((command[4]&0xFF) >= 120)
				lengthOfDataObject87 = 8 - ((command[4]) & 0xFF) % 8 + ((command[4]) & 0xFF) + 4;
			else
				lengthOfDataObject87 = 8 - ((command[4]) & 0xFF) % 8 + ((command[4]) & 0xFF) + 3;
		}
		
		// A 97 object carries Le when the command is header plus Le (5 bytes) or header, Lc, data
		// and Le (Lc + 6 bytes). A 4-byte command gets neither an 87 nor a 97 object.
		if(length>= 5 && (length == 5 || length == ((command[4]) & 0xFF) + 5 + 1))
			lengthOfDataObject97 = 3;
		
		int offset = 0;
		// For READ BINARY 00 B0 00 00 00, the result is 19 bytes: 0C B0 00 00 0D, then 97 01 00,
		// then 8E 08 and the MAC, then a final 00.
		byte[] eCommand = new byte[1 + 3 + 1 + lengthOfDataObject87 + lengthOfDataObject97 + lengthOfDataObject8E + 1]; // 1 + 3 = size(CLA||INS||P1||P2) and 1 = size(Lc)
		
		//CLA is 0x0C for secure messaging
		eCommand[offset] = 0x0C;
		offset++;
		System.arraycopy(command, 1, eCommand, offset, 3);
		offset += 3;
		eCommand[offset++] = (byte)0x00;
		
		byte[] DO87 = null;
	
		if(lengthOfDataObject87 > 0){
			DO87 = createDataBlock87(command);
			System.arraycopy(DO87, 0, eCommand, offset, lengthOfDataObject87);
			offset += lengthOfDataObject87;
		}
		
		byte[] DO97 = null;
		if(lengthOfDataObject97 > 0){
			DO97 = createDataBlock97(command);
			System.arraycopy(DO97, 0, eCommand, offset, lengthOfDataObject97);
			offset += lengthOfDataObject97;
		}

		// SSC advances once per wrapped command, before the MAC is computed over SSC, the padded
		// header and the data objects.
		incrementSSC();
		//M includes CLA||INS||P1||P2||padding
		byte[] M = new byte[4],tmp;
		System.arraycopy(eCommand, 0, M, 0, 4);
		tmp = Crypto.padData(M, 8);
		if(lengthOfDataObject8E > 0){
			byte[] DO8E = createDataBlock8E(tmp, DO87, DO97);
			System.arraycopy(DO8E, 0, eCommand, offset, lengthOfDataObject8E);
			offset += lengthOfDataObject8E;
		}
		// The new Lc is the combined length of the data objects, set after they are all in place.
		// The last byte stays Le 00.
		eCommand[4] = (byte)(lengthOfDataObject87 + lengthOfDataObject97 + lengthOfDataObject8E);
		eCommand[eCommand.length-1] = 0x00;
		
		return eCommand;
	}


	protected byte[] createDataBlock87(byte[] command) throws AkisException{
		// The plaintext is the Lc bytes that follow the header. It is padded to a multiple of 8
		// and encrypted with the session key.
		byte[] tmp = new byte[command[4] & 0xFF];
		System.arraycopy(command, 4 + 1, tmp, 0, tmp.length);
		tmp = Crypto.padData(tmp, 8);
		
		tmp = Crypto.triDesCBC(secureMessagingKey_ABA, tmp, true);
		int lengthToCopy = -1;
		// The header size depends on the ciphertext length: 128 and 256 are where the BER length
		// needs 81 xx and 82 xx xx.
		if(tmp.length >= 256)
			lengthToCopy = 5;
		else if(tmp.length >= 128)
			lengthToCopy = 4;
		else 
			lengthToCopy = 3;
		byte[] result = new byte[tmp.length + lengthToCopy];
		System.arraycopy(tmp, 0, result, lengthToCopy, tmp.length);
		result[0] = (byte)0x87;
		
		// The BER length counts the ciphertext plus the 01 padding indicator, which is written
		// right after the length bytes.
		tmp = Conversions.GetBerLen(tmp.length + 1);
		System.arraycopy(tmp, 0, result, 1, tmp.length);
		result[tmp.length+1] = 0x01;
		return result;
	}


	protected byte[] createDataBlock97(byte[] command) throws AkisException{
		// The last byte of the plain command is taken as Le.
		byte le = command[command.length - 1];
		byte[] DO = new byte[]{(byte)0x97, (byte)0x01, le};
		return DO;
	}


	protected byte[] createDataBlock8E(byte[] tmpHeader, byte[] DO87, byte[] DO97) throws AkisException{
		// The MAC input is SSC, then the padded header, then DO87 and DO97 when present. The
		// result is 8E, then the MAC length, then the MAC; createEncryptedCommand copies 10 bytes
		// of it.
		byte[] tmp = new byte[tmpHeader.length + ((DO87 != null) ? DO87.length : 0) + ((DO97 != null) ? DO97.length : 0)];
		int counter = 0;
		System.arraycopy(tmpHeader, 0, tmp, counter, tmpHeader.length);
		counter += tmpHeader.length;
		if(DO87 != null){
			System.arraycopy(DO87, 0, tmp, counter, DO87.length);
			counter += DO87.length;
		}
		if(DO97 != null){
			System.arraycopy(DO97, 0, tmp, counter, DO97.length);
			counter += DO97.length;
		}
		byte[] temp = new byte[tmp.length + SSC.length];
		System.arraycopy(SSC, 0, temp, 0, SSC.length);
		System.arraycopy(tmp, 0, temp, SSC.length, tmp.length);
		tmp = Crypto.retailMacDes(temp, bacKeyMAC);
		
		byte[] result = new byte[tmp.length + 2];
		result[0] = (byte)0x8E;
		result[1] = (byte)tmp.length;
		System.arraycopy(tmp, 0, result, 2, tmp.length);
		return result;
	}
	
	
	protected String computeCheckDigit(String str){ 
		// This is the repeating 7-3-1 weighted check digit. Digits count at face value and A to Z
		// count 10 to 35, while any other character, such as the '<' filler, counts 0. For "123":
		// 1*7 + 2*3 + 3*1 = 16, so the result is "6".
		int[] weights = {7,3,1};
		int weightIndex = 0;
		int result = 0;
		for (int i=0;i<str.length();i++){
			char c = str.charAt(i);
			int number = 0;
			if (c >= '0' && c <= '9') number = c-'0';
			else if (c >= 'A' && c <= 'Z') number = c - 'A' + 10;
			number *= weights[weightIndex];
			weightIndex++;
			if (weightIndex >= weights.length) weightIndex = 0;
			result += number;
		}
		result = result % 10;
		return Integer.toString(result);
	}
	

	protected byte[] adjustParityBitsofBACKeys(byte[] baca){
		byte[] rtn = new byte[baca.length];
		for(int i=0; i<baca.length; i++){
			boolean[] tmp = Conversions.byteTobitArray(baca[i]);
			// checked flips on each set bit, so it stays true when the count is even. In that case
			// the bit at index 0 of the array is toggled, leaving every byte with an odd number of
			// set bits; for example, 0x00 ends with one set bit. The result is a new array.
			boolean checked = true; 
			for(int j=0; j<8; j++){
				if(tmp[j])
					checked = (checked)?false:true;
			}
			if(checked)
				tmp[0] = (!tmp[0]);
			rtn[i] = Conversions.bitArraytoByte(tmp);
		}
		return rtn;
	}

	protected byte[] calculateKSeed(String docNumber, String dOFB, String dOFE){
		byte[] kSeed = new byte[0x10];
		String tmp="";
		tmp = tmp.concat(docNumber);
		// pad the document number with filler characters up to 9 characters
		while(tmp.length() < 9)
			tmp = tmp.concat("<");
		tmp = tmp.concat(computeCheckDigit(docNumber));
		tmp = tmp.concat(dOFB);
		tmp = tmp.concat(computeCheckDigit(dOFB));
		tmp = tmp.concat(dOFE);
		tmp = tmp.concat(computeCheckDigit(dOFE));
		// Only the first 16 bytes of the digest are kept as the seed.
		byte[] digest=Crypto.computeHashValue(Conversions.asciiStringtoHexArray(tmp),strings[0]);
		System.arraycopy(digest, 0, kSeed, 0, 0x10);
		return kSeed;
	}

	protected void generateBACKeys(byte[] kSeed){
		// Each key is the hash of seed || counter: bytes 0 to 7 become half a and bytes 8 to 15
		// become half b, both parity-adjusted. The digest must therefore be at least 16 bytes
		// long.
		byte[] tmpEnc = new byte[kSeed.length + c_ENC.length];
		byte[] tmpMac = new byte[kSeed.length + c_MAC.length];
		System.arraycopy(kSeed, 0, tmpEnc, 0, kSeed.length);
		System.arraycopy(c_ENC, 0, tmpEnc, kSeed.length, c_ENC.length);
		System.arraycopy(kSeed, 0, tmpMac, 0, kSeed.length);
		System.arraycopy(c_MAC, 0, tmpMac, kSeed.length, c_MAC.length);
		byte[] digest = null;
		digest = Crypto.computeHashValue(tmpEnc, strings[0]);
		System.arraycopy(digest, 0, bacKeyENC_a, 0, 8);
		System.arraycopy(digest, 8, bacKeyENC_b, 0, 8);

		digest = Crypto.computeHashValue(tmpMac, strings[0]);
		System.arraycopy(digest, 0, bacKeyMAC_a, 0, 8);
		System.arraycopy(digest, 8, bacKeyMAC_b, 0, 8);
		bacKeyENC_a = adjustParityBitsofBACKeys(bacKeyENC_a);
		bacKeyENC_b = adjustParityBitsofBACKeys(bacKeyENC_b);
		bacKeyMAC_a = adjustParityBitsofBACKeys(bacKeyMAC_a);
		bacKeyMAC_b = adjustParityBitsofBACKeys(bacKeyMAC_b);
		
		// The 24-byte key is a||b||a, so triple-DES with it uses a as both its first and third
		// key.
		System.arraycopy(bacKeyENC_a, 0, bacKeyENC, 0, 8);
		System.arraycopy(bacKeyENC_b, 0, bacKeyENC, 8, 8);
		System.arraycopy(bacKeyENC_a, 0, bacKeyENC, 16, 8);
		
		System.arraycopy(bacKeyMAC_a, 0, bacKeyMAC, 0, 8);
		System.arraycopy(bacKeyMAC_b, 0, bacKeyMAC, 8, 8);
		System.arraycopy(bacKeyMAC_a, 0, bacKeyMAC, 16, 8);
	}


	protected void incrementSSC(){
		// Adds 1 to the big-endian counter. It finds the rightmost byte below 0xFF, increments it
		// and clears the bytes after it, so ... 00 FF FF becomes ... 01 00 00. When every byte is
		// 0xFF, the counter wraps to all zeros.
		int index = SSC.length-1;
		while(index >=0 && SSC[index] == (byte)0xFF)
			index--;
		
		if(index >= 0){
			SSC[index]++;
			// the overflowed lower bytes roll over to zero
			for(int i = index + 1; i < SSC.length; i++)
				SSC[i] = (byte)0x00;
		}
		
		if(index < 0){
			index = SSC.length - 1;
			while(index >= 0)
				SSC[index--] = (byte)0x00;
		}
		return;
	}

}
