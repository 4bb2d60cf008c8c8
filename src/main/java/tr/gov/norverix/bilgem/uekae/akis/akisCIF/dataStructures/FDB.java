/*
 * Builds the file descriptor bytes that FCI stores as its tag 82 content, for one file kind and
 * optionally a record length and a record count. Each constructor accepts only certain kinds and
 * positive sizes and throws a RuntimeException otherwise. toByteArray then sizes and fills the
 * output from whichever of recordLength and recordNumber were set.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class FDB {

	private FileDescriptor fileDescriptor; // 1 byte
	/**
	 * Written as the second output byte whenever a record length is present; nothing here changes
	 * it from 0.
	 */
	private byte flags = 0; // 1 byte
	/**
	 * Both sizes use -1 for absent; constructors only ever store positive values.
	 */
	private int recordLength = -1;
	private int recordNumber = -1;


	public FDB(FileDescriptor fileDescriptor) {
		
		// The fixed-record kinds must use a constructor that takes a record length.
		if ((fileDescriptor == FileDescriptor.FixedRecord) || (fileDescriptor == FileDescriptor.FixedCycRecord))
			throw new RuntimeException(messages[1]);
		
		this.fileDescriptor = fileDescriptor;
	}
	
	public FDB(FileDescriptor fileDescriptor, int recordLength) {
		
		// Only FixedRecord may have a record length without a record count.
		if (fileDescriptor != FileDescriptor.FixedRecord)
			throw new RuntimeException(messages[0]);
		
		this.fileDescriptor = fileDescriptor;
		
		if (recordLength > 0)
			this.recordLength = recordLength;
		else 
			throw new RuntimeException(messages[0]);
	}
	
	public FDB(FileDescriptor fileDescriptor, int recordLength, int recordNumber) {
		
		// Both fixed-record kinds accept a length and a count.
		if ((fileDescriptor != FileDescriptor.FixedRecord) && (fileDescriptor != FileDescriptor.FixedCycRecord))
			throw new RuntimeException(messages[0]);
		
		this.fileDescriptor = fileDescriptor;
		
		if (recordLength > 0)
			this.recordLength = recordLength;
		else 
			throw new RuntimeException(messages[0]);
		
		if (recordNumber > 0)
			this.recordNumber = recordNumber;
		else
			throw new RuntimeException(messages[0]);
	}
	
	public byte[] toByteArray(){
		
		int length = 1;
		
		if (recordLength > 0){
			// Descriptor, flags and one or two length bytes: a length of 20 gives 3 bytes, 300
			// gives 4.
			length = 2 + intToByteArray (recordLength).length;
			
			// Record length takes two bytes when a record number follows
			if (recordNumber > 0) {
				// With a count, the length always fills bytes 2 and 3 and the count starts at byte
				// 4: length 20 and count 5 give 5 bytes.
				length = 4 + intToByteArray (recordNumber).length;
			}
		}
		
		byte[] fdb = new byte[length];
		
		fdb[0] = fileDescriptor.getValue();
		
		if (recordLength > 0){
			//Hardcoded flag setting
			fdb[1] = flags;
			
			byte[] recLenArr = intToByteArray (recordLength);
			System.arraycopy(recLenArr, 0, fdb, 2, recLenArr.length);
			
			if (recordNumber > 0) {
				
				byte[] paddedRecLen = intToByteArray (recordLength);
				
				// A one-byte length is padded with a leading zero so the count always lands at
				// byte 4: length 20 and count 5 become descriptor, 00, 00, 14, 05.
				if (paddedRecLen.length == 1){
					
					fdb[2] = (byte) 0x00;
					fdb[3] = paddedRecLen[0];
				}
				else {
					System.arraycopy(paddedRecLen, 0, fdb, 2, paddedRecLen.length);
				}
						
				byte[] recNumberArr = intToByteArray (recordNumber);
				System.arraycopy(recNumberArr, 0, fdb, 4, recNumberArr.length);
			}
		}
		
		return fdb;
	}
	
	// This method converts integers to byte array 
	protected byte[] intToByteArray (int i) {
		
		byte[] b = null;
		
		// Below 256 yields one byte; otherwise two bytes, high byte first, with bits above the low
		// 16 dropped: 300 gives 01 2C.
		if (i < 256) {
			
			b = new byte[1];
			b[0] = (byte) i;
		}
		else {
			b = new byte[2];
			b[0] = (byte) (i >> 8);
			b[1] = (byte) i;
		}
		
		return b;
	}

	// Messages are kept XOR-masked with a rotating five-value key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 104;
				break;
			case 1:
				mask = 81;
				break;
			case 2:
				mask = 20;
				break;
			case 3:
				mask = 28;
				break;
			default:
				mask = 33;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Index 0 is thrown for a wrong kind or a non-positive size, and index 1 when a fixed-record
	 * kind reaches the one-argument constructor.
	 */
	private static final String[] messages = { decode(""), decode("") };
}
