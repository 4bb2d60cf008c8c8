/*
 * Parses a file control template returned by a card into separate fields, or builds one from given
 * parts. The byte[] constructor and setFCI look for an outer 6F template and fall back to 62. They
 * then pull tags 80, 82, 83, 84, 87, 88 and A1 out of its content through TLVParser. That outer
 * content is kept in fileProperties so getTagValue can fetch other tags later. The field-based
 * constructor checks its inputs, stores the FDB encoding and copies the arrays; every constructor
 * starts from -1 for the length, 0 for the SFI and null for the other fields.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.TLVParser;

public class FCI {

	/**
	 * Content of the outer 6F or 62 template from the last parse; the default and field-based
	 * constructors leave it null, and getTagValue(byte) searches it.
	 */
	protected byte[] fileProperties; // FCI -> (6F) or FCP -> (62)
	/**
	 * Holds -1 until a positive length is given or a tag 80 is parsed.
	 */
	protected int fileLength; // FCI -> 80 02 FileLen (2 byte length)
	protected byte[] FDB; // FCI -> 82 FileDescriptor
	protected byte[] FID; // FCI -> 83 File FID
	protected byte[] DFName; // FCI -> 84 DFName
	protected byte[] FCI_FID; // FCI -> 87 FCI_FID
	/**
	 * Short file identifier taken from the top five bits of the tag 88 value, 0 when absent.
	 */
	protected byte SFI; // FCI -> 88 SFI
	protected ARR ARR; // FCI -> A1 access rules

	public static byte FCI_6F = 0x6F;
	public static byte FCP_62 = 0x62;

	private static final String errorMessage = decode("");
	
	public FCI() {
		fileLength = -1;
		FDB = null;
		FID = null;
		DFName = null;
		FCI_FID = null;
		SFI = 0;
		ARR = null;
		fileProperties = null;
	}

	public FCI(byte[] TLVData) {
		fileLength = -1;
		FDB = null;
		FID = null;
		DFName = null;
		FCI_FID = null;
		SFI = 0;
		ARR = null;

		if ((TLVData != null) && (TLVData.length > 0)) {

			// Get FileProperties
			fileProperties = TLVParser.getTagData(TLVData, FCI_6F);
			// A 6F template takes precedence; 62 is only tried when no 6F is found.
			if (fileProperties == null)
				fileProperties = TLVParser.getTagData(TLVData, FCP_62);

			if (fileProperties != null) {
				// Get file length (80 02 FileLen)
				byte[] fileLen = TLVParser.getTagData(fileProperties, (byte) 0x80);
				// Big-endian over the first two value bytes: 01 2C gives 256 + 44 = 300, and any
				// further bytes are ignored.
				if (fileLen != null)
					fileLength = ((fileLen[0] & 0xFF) << 8) + (fileLen[1] & 0xFF);

				// Get FDB (82 FileDescriptor)
				FDB = TLVParser.getTagData(fileProperties, (byte) 0x82);

				// Get FID (83 File FID)
				FID = TLVParser.getTagData(fileProperties, (byte) 0x83);

				// Get DFName (84 DFName)
				DFName = TLVParser.getTagData(fileProperties, (byte) 0x84);

				// Get FCI_FID (87 FCI_FID)
				FCI_FID = TLVParser.getTagData(fileProperties, (byte) 0x87);

				// Get SFI (88 SFI)
				byte[] sfifile = TLVParser.getTagData(fileProperties, (byte) 0x88);
				// The shift drops the low three bits and the mask clears sign extension: 0x10
				// gives 2, and 0xF8 gives 31 rather than -1.
				if (sfifile != null)
					SFI = (byte) ((sfifile[0] >> 3) & 0x1F);

				// Get ARR (A1)
				byte[] arrData = TLVParser.getTagData(fileProperties, (byte) 0xA1);
				if (arrData != null)
					ARR = new ARR(arrData);
			}
		}
	}

	public FCI(int fileLen, FDB fdb, byte[] fid, byte[] dfName, byte[] fci_fid, byte sfi, ARR arr) {

		fileLength = -1;
		FDB = null;
		FID = null;
		DFName = null;
		FCI_FID = null;
		SFI = 0;
		ARR = null;

		// Without a FID, both a DF name and a non-zero SFI are required; any non-null FID passes
		// both checks.
		if ((dfName == null && fid == null) || (sfi == 0 && fid == null))
			throw new RuntimeException(errorMessage);

		// A zero or negative length keeps the -1 marker.
		if (fileLen > 0)
			this.fileLength = fileLen;

		// The FDB object is encoded here and only its bytes are stored.
		if (fdb.toByteArray() == null)
			throw new RuntimeException(errorMessage);
		else
			FDB = fdb.toByteArray();

		// Copies so later changes to the caller's arrays do not reach this object.
		if (fid != null) {
			FID = new byte[fid.length];
			System.arraycopy(fid, 0, FID, 0, fid.length);
		}

		if (dfName != null) {
			DFName = new byte[dfName.length];
			System.arraycopy(dfName, 0, DFName, 0, dfName.length);
		}

		if (fci_fid != null) {
			FCI_FID = new byte[fci_fid.length];
			System.arraycopy(fci_fid, 0, FCI_FID, 0, fci_fid.length);
		}

		if (sfi != 0)
			SFI = sfi;

		// Unlike the byte arrays, the ARR object is kept by reference, not copied.
		if (arr.toByteArray() == null)
			throw new RuntimeException(errorMessage);
		else
			ARR = arr;
	}
	
	public void setFCI(byte[] TLVData){
		// Null or empty input, or data holding neither 6F nor 62, leaves every field as it was.
		if ((TLVData != null) && (TLVData.length > 0)) {

			// Get FileProperties
			fileProperties = TLVParser.getTagData(TLVData, FCI_6F);
			if (fileProperties == null)
				fileProperties = TLVParser.getTagData(TLVData, FCP_62);

			if (fileProperties != null) {
				// Reset here so a length or SFI from an earlier parse does not survive when the
				// new data lacks tag 80 or 88.
				fileLength = -1;
				SFI = 0;
				// Get file length (80 02 FileLen)
				byte[] fileLen = TLVParser.getTagData(fileProperties, (byte) 0x80);
				if (fileLen != null)
					fileLength = ((fileLen[0] & 0xFF) << 8) + (fileLen[1] & 0xFF);

				// Get FDB (82 FileDescriptor)
				FDB = TLVParser.getTagData(fileProperties, (byte) 0x82);

				// Get FID (83 File FID)
				FID = TLVParser.getTagData(fileProperties, (byte) 0x83);

				// Get DFName (84 DFName)
				DFName = TLVParser.getTagData(fileProperties, (byte) 0x84);

				// Get FCI_FID (87 FCI_FID)
				FCI_FID = TLVParser.getTagData(fileProperties, (byte) 0x87);

				// Get SFI (88 SFI)
				byte[] sfifile = TLVParser.getTagData(fileProperties, (byte) 0x88);
				if (sfifile != null)
					SFI = (byte) ((sfifile[0] >> 3) & 0x1F);

				// Get ARR (A1)
				byte[] arrData = TLVParser.getTagData(fileProperties, (byte) 0xA1);
				ARR = new ARR(arrData);
			}
		}
	}

	public int getFileLength() {
		return fileLength;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object; the
	 * other array getters behave the same.
	 */
	public byte[] getFDB() {
		return FDB;
	}

	public void setFDB(FDB fdb) {
		this.FDB = fdb.toByteArray();
	}

	public byte[] getFID() {
		return FID;
	}

	/**
	 * Copies the argument; a null argument throws NullPointerException on the length access.
	 */
	public void setFID(byte[] FID) {
		this.FID = new byte[FID.length];
		System.arraycopy(FID, 0, this.FID, 0, FID.length);
	}

	public byte[] getDFName() {
		return DFName;
	}

	public void setDFName(byte[] DFName) {
		this.DFName = new byte[DFName.length];
		System.arraycopy(DFName, 0, this.DFName, 0, DFName.length);
	}

	public byte[] getFCI_FID() {
		return FCI_FID;
	}

	public void setFCI_FID(byte[] FCI_FID) {
		this.FCI_FID = new byte[FCI_FID.length];
		System.arraycopy(FCI_FID, 0, this.FCI_FID, 0, FCI_FID.length);
	}

	public byte getSFI() {
		return SFI;
	}

	public void setSFI(byte SFI) {
		this.SFI = SFI;
	}

	public ARR getARR() {
		return ARR;
	}

	public void setARR(ARR arr) {
		this.ARR = arr;
	}
	
	/**
	 * Looks up any tag inside the last parsed 6F or 62 content.
	 */
	public byte[] getTagValue(byte tag){
		return TLVParser.getTagData(fileProperties, tag);
	}
	
	/**
	 * The same lookup on caller-supplied data; this object's state is not read or changed.
	 */
	public byte[] getTagValue(byte[] TLVData ,byte tag){
		return TLVParser.getTagData(TLVData, tag);
	}

	// Messages are kept XOR-masked with a rotating five-value key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 110;
				break;
			case 1:
				mask = 12;
				break;
			case 2:
				mask = 50;
				break;
			case 3:
				mask = 71;
				break;
			default:
				mask = 125;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
