package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class PIN {

	public SDOHeader header;
	byte minPinLen;
	byte maxPinLen;
	byte[] pin; // max len : 16 byte
	byte[] pen; // max len : 32 byte

	public PIN() {
		header = new SDOHeader();		
		minPinLen = 4; 
		maxPinLen = 16;
		pin = null;
		pen = null;
	}
	
	public PIN(SDOHeader header, byte minPinLen, byte maxPinLen, byte[] pin, byte[] pen) {

		this.header = header;
		this.minPinLen = minPinLen; 

		this.maxPinLen = maxPinLen;
		
		if (pin == null)
			throw new RuntimeException (errorMessage);
		else if ((pin.length > 16) || ((pen != null) && (pen.length > 32)))
			throw new RuntimeException (errorMessage);
		
		this.pin = pin;
		this.pen = pen;
	}

	public byte[] CreateSDOHeaderList(boolean op) {

		int e = 0, len = 0;
		byte[] temp = new byte[256];
		
		if (header.access == null || pin == null)
			throw new RuntimeException(errorMessage);
		
		if (header.maxTryCount != -1 && maxPinLen != -1 && minPinLen != -1) {

			// List header (temp[0] - temp[1])
			if (op == false) {

				temp[e++] = 0x4D; // Tag
				temp[e++] = 0; // len (set below)
			}

			// SDO list
			temp[e++] = (byte) 0xBF; // Tag (BF 81)
			temp[e++] = (byte) 0x81;
			temp[e++] = header.keyID; 
			temp[e++] = 0; // len (set below)
			temp[e++] = (byte) 0xA0; // Tag (SDO header)
			int e_temp = e; // index of the A0 length
			temp[e++] = 0; // len (set below)

			// Other SDO parameters
			if (header.name != null) { 
				temp[e++] = (byte) 0x84; // Tag (name)
				temp[e++] = (byte) header.name.length; // len
				if (op == true) {
					System.arraycopy(header.name, 0, temp, e, header.name.length); // Copy the name to created SDO
					e += header.name.length;
				}
			}
			
			temp[e++] = (byte) 0x9A; // Tag (Max try count)
			temp[e++] = 1; // len
			if (op == true)
				temp[e++] = (byte) header.maxTryCount; // set max try count
			
			if (header.maxUsageCount != -1) { // if max usage count is not exist then ignore it
				temp[e++] = (byte) 0x9C; // Tag (Max usage count)
				temp[e++] = 2; // len			
				if (op == true) {
					temp[e++] = (byte) (header.maxUsageCount >> 8); // max usage count
					temp[e++] = (byte) header.maxUsageCount;
				}
			}

			if (header.len != -1) {
				temp[e++] = (byte) 0x80; // Tag (length)
				temp[e++] = 2; // len
				if (op == true) {
					temp[e++] = (byte) (header.len >> 8);
					temp[e++] = (byte) header.len;
				}
			}
			
			temp[e++] = (byte) 0xA1; // Tag (Access rules)
			if (op == true) {
				
				len = header.access.toByteArray().length;
				
				temp[e++] = (byte) len; // len 
				
				System.arraycopy(header.access.toByteArray(), 0, temp, e, len);
				e += len;
			}
			else if (header.access.toByteArray().length == 5){
				
				temp[e++] = 0x02;		
				temp[e++] = header.access.toByteArray()[0]; // set access
				
				temp[e++] = 0x03;
			}
			else {
				temp[e++] = 0x04; // len
				temp[e++] = (byte) 0xCB;
				temp[e++] = 0x03;
				temp[e++] = (byte) 0xCC;
				temp[e++] = 0x03;
			}

			if (header.berTLVInfo != null) {
				temp[e++] = (byte) 0xA5; // Tag (BER-TLV info)
				temp[e++] = (byte) header.berTLVInfo.length; // len
				if (op == true) {
					System.arraycopy(header.berTLVInfo, 0, temp, e, header.berTLVInfo.length); // Copy the BER-TLV info to created SDO
					e += header.berTLVInfo.length;
				}
			}

			if (header.info != null) {
				temp[e++] = (byte) 0x85; // Tag (info)
				temp[e++] = (byte) header.info.length; // len
				if (op == true) {
					System.arraycopy(header.info, 0, temp, e, header.info.length); // Copy the info to created SDO
					e += header.info.length;
				}
			}



			// Set the constant tag lengths
			temp[e_temp] = (byte) (e - e_temp - 1); // Set the length of the A0
			
			if (op == false) { //Header SDO
				
				temp[e++] = 0x7F; // Tag (Pin Tag 7F 41)
				temp[e++] = 0x41;
				
				e_temp = e; // index of the 7F 41 length
				temp[e++] = 0; // len (set below)
				
				temp[e++] = (byte) 0x80; // Tag
				temp[e++] = 1; // len
				temp[e++] = (byte) 0x81; // Tag
				temp[e++] = 1; // len
				temp[e++] = (byte) 0x82; // Tag
				temp[e++] = (byte) pin.length; // pin byte length
				
				if(pen != null){
					temp[e++] = (byte) 0xC0; // Tag
					temp[e++] = (byte) pen.length; // pen byte length
				}
				
				// Set the constant tag lengths
				temp[1] = (byte) (e - 2); // set 4D length
				temp[5] = (byte) (temp[1] - 4); // set BF 81 length
				temp[e_temp] = (byte) (e- e_temp - 1); // Set the length of the 7F 41
			}
			else {
				
				// Set the BF 81 length field
				temp[3] = (byte) (e - 4);
			}
			
			byte[] sdo_list = new byte[e];
			System.arraycopy(temp, 0, sdo_list, 0, e);
			
			return sdo_list;
		
		} else throw new RuntimeException(errorMessage);
	}
	
	public byte[] SDOUpdate() {

		int e = 0;
		byte[] temp = new byte[512];

		// SDO list
		temp[e++] = (byte) 0xBF; // Tag (BF 81)
		temp[e++] = (byte) 0x81;
		temp[e++] = header.keyID; // ID
		temp[e++] = 0; // len (set below)
		
		temp[e++] = (byte) 0x7F; // Tag (Pin Tag 7F 41)
		temp[e++] = 0x41;
		
		int e_temp = e; // index of the 7F 41 length
		temp[e++] = 0; // len
		
		temp[e++] = (byte) 0x80; 
		temp[e++] = 1; 
		temp[e++] = maxPinLen; 
		
		temp[e++] = (byte) 0x81; 
		temp[e++] = 1; 
		temp[e++] = minPinLen; 
			
		temp[e++] = (byte) 0x82; 
		temp[e++] = (byte) pin.length; // pin byte length
		
		System.arraycopy(pin, 0, temp, e, pin.length); // Copy the pin to created SDO
		
		e += pin.length;
		
		if (pen != null) {
			temp[e++] = (byte) 0xC0;
			temp[e++] = (byte) pen.length;
			System.arraycopy(pen, 0, temp, e, pen.length); 
			e += pen.length;
		}
		
		// Set the length of the 7F 41
		temp[e_temp] = (byte) (e - e_temp - 1);
		
		// Set the BF 81 length field
		temp[3] = (byte) (e - 4);
		
		byte[] sdo_list = new byte[e];
		System.arraycopy(temp, 0, sdo_list, 0, e);
		
		return sdo_list;
	}
	
	public void CreateKeyFromSDO(byte[] SDOlist){
		
		// Start of the list (BF81 + {data})
		if ((SDOlist[0] == (byte) 0xBF) && (SDOlist[1] == (byte) 0x81)){
			
			int e = 4;
			
			// Start of header (A0 + {data})
			if (SDOlist[e] == (byte) 0xA0){
				
				header.CreateHeaderFromSDO(SDOlist);
				
				return;
			}
			
			// Start of pintag(7F41 + {data})
			if (SDOlist[e + 1] == (byte) 0x41){
				
				e += 3;
				
				// '80' = maxPinLen
				if (SDOlist[e] == (byte) 0x80){
					maxPinLen = SDOlist[e + 2];
					e += 2 + SDOlist[e + 1]; // skip tag, length and value
				}
				
				// '81' = minPinLen
				if (e < SDOlist.length && SDOlist[e] == (byte) 0x81){
					minPinLen = SDOlist[e + 2];
				}
			}
		}
		else throw new RuntimeException(errorMessage);
	}

	public static byte[] UpdatePIN(byte PinNo, byte[] newPIN){
		
		byte[] pin = new byte[] { (byte)0xBF, (byte)0x81, PinNo, 0, (byte)0x7F, (byte)0x41, 0, (byte)0x82, 0};
		
		byte[] newPIN_Header = new byte[pin.length + newPIN.length];
		
		System.arraycopy(pin, 0, newPIN_Header, 0, pin.length);
		System.arraycopy(newPIN, 0, newPIN_Header, pin.length, newPIN.length);
		
		// Set the length of the pin
		newPIN_Header[8] = (byte) newPIN.length;
		newPIN_Header[6] = (byte) (newPIN_Header[8] + 2);
		newPIN_Header[3] = (byte) (newPIN_Header[8] + 5);
		
		return newPIN_Header;
	}

	// Messages are kept XOR-masked with a rotating five-value key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 15;
				break;
			case 1:
				mask = 35;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 123;
				break;
			default:
				mask = 111;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	private static final String errorMessage = decode("");
}
