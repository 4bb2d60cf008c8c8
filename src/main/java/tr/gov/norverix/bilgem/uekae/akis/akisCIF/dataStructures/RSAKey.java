/*
 * Holds the parts of an RSA key together with an SDOHeader, and turns them into tag-length-value
 * byte strings. CreateSDOHeaderList builds the header description. SDOUpdate builds a message that
 * carries one part with its value. CreateKeyFromSDO reads such a message back into the fields. The
 * two part-taking constructors prepend a zero byte to any odd-length part. The KeyType argument
 * picks the 0xBF90 or 0xBFA0 outer tag and the 0x7F48 or 0x7F49 part template. A key filled by the
 * parser gets one part per call, so a full key needs one call per part message.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

public class RSAKey {

	/**
	 * The encoders read keyID, access and the optional header entries from here. access must be
	 * set before CreateSDOHeaderList is called, or it throws.
	 */
	public SDOHeader header;
	private byte [] p;
	private byte [] q;
	private byte [] dP;
	private byte [] dQ;
	private byte [] qInv;
	private byte [] modulus;
	private byte [] publicExponent;
	/**
	 * Stays null when absent. A chr given to the public-key constructor must be exactly 12 bytes.
	 */
	private byte [] chr;
	/**
	 * The value -1 marks cha as absent, and isCHAExists and both encoders test for -1 rather than
	 * for zero.
	 */
	private byte cha;

	private static final String errorMessage = "".intern();

	public byte[] getModulus() {
		return modulus;
	}

	public byte[] getPublicExponent() {
		return publicExponent;
	}

	public boolean isCHRExists() {
		if (chr!=null) 
			return true;
		else
			return false;
	}
	
	public boolean isCHAExists() {
		if (cha!=-1) 
			return true;
		else
			return false;
	}
	/**
	 * Empty key for CreateKeyFromSDO to fill. cha starts at -1, so no cha is reported until one is
	 * parsed.
	 */
	public RSAKey()
	{
		header = new SDOHeader();
		p=null;
        q=null;
        dP=null;
        dQ=null;
        qInv=null;
        modulus=null;
	    publicExponent=null;
	    chr=null;
	    cha=-1;
	}
	
	/**
	 * Any part of odd length is copied into a new array one byte longer with 0x00 first, so a
	 * 129-byte modulus becomes 130 bytes. Even-length arrays are kept by reference, so later
	 * changes by the caller show through. A null argument fails on its length check.
	 * publicExponent and chr stay null.
	 */
	public RSAKey(SDOHeader header,byte[] p,byte[] q,byte[] dP,byte[] dQ,byte[] qInv,byte[] modulus) 
	{
		this.header=header;
		
		if(p.length%2!=0){
			this.p=new byte[p.length+1];
			this.p[0]=(byte)0x00;
			System.arraycopy(p, 0, this.p, 1, p.length);
		}
		else
			this.p=p;	
		
		if(q.length%2!=0){
			this.q=new byte[q.length+1];
			this.q[0]=(byte)0x00;
			System.arraycopy(q, 0, this.q, 1, q.length);
		}
		else
			this.q=q;		
		
		if(dP.length%2!=0){			
			this.dP=new byte[dP.length+1];
			this.dP[0]=(byte)0x00;
			System.arraycopy(dP, 0, this.dP, 1, dP.length);
		}
		else
			this.dP=dP;	
		
		if(dQ.length%2!=0){		
			this.dQ=new byte[dQ.length+1];	
			this.dQ[0]=(byte)0x00;
			System.arraycopy(dQ, 0, this.dQ, 1, dQ.length);
		}
		else
			this.dQ=dQ;	
		
		if(qInv.length%2!=0){		
			this.qInv=new byte[qInv.length+1];
			this.qInv[0]=(byte)0x00;
			System.arraycopy(qInv, 0, this.qInv, 1, qInv.length);
		}
		else
			this.qInv=qInv;	
		
		if(modulus.length%2!=0){		
			this.modulus=new byte[modulus.length+1];
			this.modulus[0]=(byte)0x00;
			System.arraycopy(modulus, 0, this.modulus, 1, modulus.length);
		}
		else
			this.modulus=modulus;	
	}	
	
	/**
	 * Applies the same zero padding to modulus and exponent. chr may be null, but a non-null chr
	 * of any length other than 12 throws.
	 */
	public RSAKey(SDOHeader header, byte[] modulus, byte[] publicExponent, byte[] chr, byte cha) 
	{
		this.header=header;
		
		if(modulus.length%2!=0){		
			this.modulus=new byte[modulus.length+1];
			this.modulus[0]=(byte)0x00;
			System.arraycopy(modulus, 0, this.modulus, 1, modulus.length);
		}
		else
			this.modulus=modulus;	
		
		if(publicExponent.length%2!=0){		
			this.publicExponent=new byte[publicExponent.length+1];
			this.publicExponent[0]=(byte)0x00;
			System.arraycopy(publicExponent, 0, this.publicExponent, 1, publicExponent.length);
		}
		else
			this.publicExponent=publicExponent;	
		
		if (chr!=null) {
			if (chr.length != 12) 
				throw new RuntimeException(errorMessage);
			this.chr=chr;
		}
		if (cha!=-1)
			this.cha=cha;
		else
			this.cha=-1;
	}

	/**
	 * With plain true it writes BF 90|A0, keyID and a length, then an A0 template with each
	 * present header entry as tag, length and value. With plain false it wraps the result in 4D,
	 * writes each entry's tag and length but not its value, and appends a 7F48 or 7F49 template
	 * that gives each key part's tag and encoded length. It throws if access is null, the type is
	 * neither RSA type, a private key has nonRepFlag -1, or a needed part is null.
	 */
	public byte [] CreateSDOHeaderList(KeyType type,boolean plain)
	{
		int pos = 0;
		// Fixed 256-byte scratch buffer. Writing past it throws ArrayIndexOutOfBoundsException,
		// and the result is cut down to pos at the end.
		byte [] result = new byte[256];
		int endPos = 0;
		int startPos = 0;
		
		if(header.access == null)
			throw new RuntimeException(errorMessage);
		
		if(!plain)
		{
			// The length byte at index 1 is a placeholder that is filled in at the end.
			result[pos++] = (byte)0x4d;
			result[pos++] = (byte)0x00;
		}
		
		if(type == KeyType.PRIVATE_RSA)
		{
			result[pos++] = (byte)0xbf;
			result[pos++] = (byte)0x90;			
		}
		else if(type == KeyType.PUBLIC_RSA)
		{
			result[pos++] = (byte)0xbf;
			result[pos++] = (byte)0xa0;
		}
		else
			throw new RuntimeException(errorMessage);

		result[pos++] = header.keyID;
		
		// Writes the outer length placeholder on the byte after keyID (index 3 when plain, 5
		// otherwise), then the A0 tag. startPos marks the A0 length byte, which is filled in once
		// all entries are written.
		result[pos++] = 0x00;
		result[pos++] = (byte)0xa0;
		startPos = pos;
				
		result[pos++] = 0x00;
		
		if(header.name != null)
		{
			result[pos++] = (byte)0x84;
			result[pos++] = (byte)header.name.length;
			// Without plain, only the tag and the value's length are written; each entry below
			// works the same way.
			if(plain)
			{
				System.arraycopy(header.name, 0, result, pos, header.name.length);
				pos += header.name.length;
			}
		}
		
		// The value -1 means unset for maxUsageCount, nonRepFlag and len. Two-byte values go high
		// byte first, so 300 becomes 01 2C.
		if(header.maxUsageCount != -1)
		{
			result[pos++] = (byte)0x9c;
			result[pos++] = (byte)0x02;
			if(plain)
			{
				result[pos++] = (byte)(header.maxUsageCount >> 8);
				result[pos++] = (byte)(header.maxUsageCount);
			}
		}
		
		if(type == KeyType.PRIVATE_RSA)
		{
			// A private key must carry nonRepFlag; without it no list is built.
			if(header.nonRepFlag == -1)
				throw new RuntimeException(errorMessage);
			
			result[pos++] = (byte)0x9e;
			result[pos++] = (byte)0x01;
			if(plain)
				result[pos++] = (byte)header.nonRepFlag;
		}
		
		if(header.len != -1)
		{
			result[pos++] = (byte)0x80;
			result[pos++] = (byte)0x02;
			if(plain)
			{
				result[pos++] = (byte)(header.len >> 8);
				result[pos++] = (byte)(header.len);
			}
		}
		
		result[pos++] = (byte)0xa1;
		if(plain)
		{
			result[pos++] = (byte)header.access.toByteArray().length;
			System.arraycopy(header.access.toByteArray(), 0, result, pos, header.access.toByteArray().length);
			pos += header.access.toByteArray().length;
		}
		else
		{
			// In the non-plain list the A1 entry is a fixed byte sequence, picked by whether the
			// encoded access is 5 bytes long. Only in that case is the first access byte copied
			// in.
			if(header.access.toByteArray().length == 5)
			{			
				result[pos++] = (byte)0x02;
				result[pos++] = header.access.toByteArray()[0];
				result[pos++] = (byte)0x03;
			}
			else
			{
				result[pos++] = (byte)0x04;
				result[pos++] = (byte)0xcb;
				result[pos++] = (byte)0x03;
				result[pos++] = (byte)0xcc;
				result[pos++] = (byte)0x03;
			}
		}
				
		if(header.berTLVInfo != null)
		{
			result[pos++] = (byte)0xa5;
			result[pos++] = (byte)header.berTLVInfo.length;
			if(plain)
			{				
				System.arraycopy(header.berTLVInfo, 0, result, pos, header.berTLVInfo.length);
				pos += header.berTLVInfo.length;
			}
		}	
		
		if(header.info != null)
		{
			result[pos++] = (byte)0x85;
			result[pos++] = (byte)header.info.length;
			if(plain)
			{
				System.arraycopy(header.info, 0, result, pos, header.info.length);
				pos += header.info.length;
			}
		}	
		
		// The A0 length counts the bytes after its own length byte, so startPos 5 and pos 15 give
		// 9. This and the later lengths are each written as one byte.
		result[startPos] = (byte)(pos - startPos - 1);
		
		// the key component list carries only tags and lengths, not the values
		if((type == KeyType.PRIVATE_RSA)&&(!plain))
		{
			// All six parts must be present, though only their lengths from GetBerLen are written.
			if ((p==null)||(q==null)||(dP==null)||(dQ==null)||(qInv==null)||(modulus==null))
				throw new RuntimeException(errorMessage);
			
			result[pos++] = (byte)0x7f;
			result[pos++] = (byte)0x48;
			startPos = pos;
			result[pos++] = (byte)0x00;
			
			result[pos++] = (byte)0x92;
			byte [] dummyPArr = Conversions.GetBerLen(p.length);
			System.arraycopy(dummyPArr, 0, result, pos, dummyPArr.length);
			pos += dummyPArr.length;
			
			result[pos++] = (byte)0x93;
			byte [] dummyQArr = Conversions.GetBerLen(q.length);
			System.arraycopy(dummyQArr, 0, result, pos, dummyQArr.length);
			pos += dummyQArr.length;
			
			result[pos++] = (byte)0x95;
			byte [] dummyDPArr = Conversions.GetBerLen(dP.length);
			System.arraycopy(dummyDPArr, 0, result, pos, dummyDPArr.length);
			pos += dummyDPArr.length;
			
			result[pos++] = (byte)0x96;
			byte [] dummyDQArr = Conversions.GetBerLen(dQ.length);
			System.arraycopy(dummyDQArr, 0, result, pos, dummyDQArr.length);
			pos += dummyDQArr.length;
			
			result[pos++] = (byte)0x94;
			byte [] dummyQInvArr = Conversions.GetBerLen(qInv.length);
			System.arraycopy(dummyQInvArr, 0, result, pos, dummyQInvArr.length);
			pos += dummyQInvArr.length;
			
			result[pos++] = (byte)0x81;
			byte [] dummyNArr = Conversions.GetBerLen(modulus.length);
			System.arraycopy(dummyNArr, 0, result, pos, dummyNArr.length);
			pos += dummyNArr.length;
			
			result[startPos] = (byte)(pos - startPos - 1);
		}
		
		if((type == KeyType.PUBLIC_RSA)&&(!plain))
		{
			if ((modulus==null)||(publicExponent==null))
				throw new RuntimeException(errorMessage);
			result[pos++] = (byte)0x7f;
			result[pos++] = (byte)0x49;
			startPos = pos;
			result[pos++] = (byte)0x00;
			result[pos++] = (byte)0x81;
			byte [] dummyN = Conversions.GetBerLen(modulus.length);
			System.arraycopy(dummyN, 0, result, pos, dummyN.length);
			pos += dummyN.length;
			result[pos++] = (byte)0x82;
			byte [] dummyE = Conversions.GetBerLen(publicExponent.length);
			System.arraycopy(dummyE, 0, result, pos, dummyE.length);
			pos += dummyE.length;
			
			// The cha length is always written as 1; the chr length comes from its array.
			if (cha!=-1) {
				result[pos++] = (byte)0x5f;
				result[pos++] = (byte)0x4c;
				result[pos++] = (byte)0x01;
			}
			if (chr!=null) {
				result[pos++] = (byte)0x5f;
				result[pos++] = (byte)0x20;
				byte [] dummyCHR = Conversions.GetBerLen(chr.length);
				System.arraycopy(dummyCHR, 0, result, pos, dummyCHR.length);
				pos += dummyCHR.length;
			}
			result[startPos] = (byte)(pos - startPos - 1);
		}
		// Fills in the outer lengths. Non-plain: index 1 gets everything after 4D and its length
		// byte. Index 5, the BF 90|A0 object's length, gets that minus its three tag bytes and its
		// own length byte, so pos 40 gives 38 and 34. Plain: index 3 gets everything after the
		// first four bytes.
		if (!plain) {
			result[1] = (byte)(pos - 2);
			result[5] = (byte)(result[1] - 4);
		} else {		
			result[3] = (byte)(pos - 4);
		}
		
		byte [] out = new byte [pos];
		System.arraycopy(result, 0, out, 0, pos);
		return out;
	}
	
	/**
	 * Builds BF 90|A0, keyID, the encoded body length, then 7F48 or 7F49, the template length, the
	 * part's tag, its length and its bytes. tag picks the part. A tag that matches nothing for the
	 * type leaves only the template tag in the body. An unset part throws NullPointerException.
	 */
	public byte [] SDOUpdate(KeyType type,int tag)
	{
		int pos = 0;
		byte [] body = new byte[512];
		// This local header hides the field, which is why keyID comes from this.header. It is the
		// output buffer: the body is copied in after byte 3 and the body length.
		byte [] header = new byte[512];

		header[0] = (byte)0xbf;
		header[2] = this.header.keyID;
		
		if(type == KeyType.PRIVATE_RSA)
		{
			header[1] = (byte)0x90;			
			body[pos++] = 0x7f;
			body[pos++] = 0x48;
			
			if(tag == 0x92)
			{
				// The template length is the part's bytes plus 1 tag byte plus the size of the
				// part's encoded length.
				byte [] berLen = Conversions.GetBerLen(p.length + 1 + Conversions.GetBerLen(p.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x92;
				berLen = Conversions.GetBerLen(p.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(p, 0, body, pos, p.length);
				pos += p.length;
			}
			else if(tag == 0x93)
			{
				byte [] berLen = Conversions.GetBerLen(q.length + 1 + Conversions.GetBerLen(q.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x93;
				berLen = Conversions.GetBerLen(q.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(q, 0, body, pos, q.length);
				pos += q.length;
			}
			else if(tag == 0x95)
			{
				byte [] berLen = Conversions.GetBerLen(dP.length + 1 + Conversions.GetBerLen(dP.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x95;
				berLen = Conversions.GetBerLen(dP.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(dP, 0, body, pos, dP.length);
				pos += dP.length;
			}
			else if(tag == 0x96)
			{
				byte [] berLen = Conversions.GetBerLen(dQ.length + 1 + Conversions.GetBerLen(dQ.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x96;
				berLen = Conversions.GetBerLen(dQ.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(dQ, 0, body, pos, dQ.length);
				pos += dQ.length;
			}
			else if(tag == 0x94)
			{
				byte [] berLen = Conversions.GetBerLen(qInv.length + 1 + Conversions.GetBerLen(qInv.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x94;
				berLen = Conversions.GetBerLen(qInv.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(qInv, 0, body, pos, qInv.length);
				pos += qInv.length;
			}
			else if(tag == 0x81)
			{
				byte [] berLen = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x81;
				berLen = Conversions.GetBerLen(modulus.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(modulus, 0, body, pos, modulus.length);
				pos += modulus.length;
			}
		}
		else if(type == KeyType.PUBLIC_RSA)
		{
			header[1] = (byte)0xa0;
			body[pos++] = 0x7f;
			body[pos++] = 0x49;
			
			if(tag == 0x81)
			{
				byte [] berLen = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x81;
				berLen = Conversions.GetBerLen(modulus.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(modulus, 0, body, pos, modulus.length);
				pos += modulus.length;
			}
			else if(tag == 0x82)
			{
				byte [] berLen = Conversions.GetBerLen(publicExponent.length + 1 + Conversions.GetBerLen(publicExponent.length).length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				body[pos++] = (byte)0x82;
				berLen = Conversions.GetBerLen(publicExponent.length);
				System.arraycopy(berLen, 0, body, pos, berLen.length);
				pos += berLen.length;
				
				System.arraycopy(publicExponent, 0, body, pos, publicExponent.length);
				pos += publicExponent.length;
			}
			else if (tag==0x20) {
				// chr and cha use single length bytes. The chr template holds 5F 20, one length
				// byte and chr, hence chr.length + 3, which is 15 for 12 bytes. The cha template
				// is 5F 4C 01 plus the byte, hence 4.
				body[pos++] = (byte)(chr.length + 3);
				body[pos++] = 0x5f;
				body[pos++] = 0x20;
				body[pos++] = (byte)chr.length;
				System.arraycopy(chr, 0, body, pos, chr.length);
				pos += chr.length;				
			}
			else if (tag==0x4c) {
				body[pos++] = 0x04;
				body[pos++] = 0x5f;
				body[pos++] = 0x4c;
				body[pos++] = 0x01;
				body[pos++] = cha;
			}
		}
		else
			throw new RuntimeException(errorMessage);
		
		// The outer length covers the whole body. out is cut to 3 tag bytes plus the encoded
		// length plus the body.
		byte [] dummy = Conversions.GetBerLen(pos);
		int offset = dummy.length;
		System.arraycopy(dummy, 0, header, 3, dummy.length);
		System.arraycopy(body, 0, header, 3 + dummy.length, pos);
		
		byte [] out = new byte[pos + 3 + offset];
		System.arraycopy(header, 0, out, 0, pos + 3 + offset);
		
		return out;
	}
	

	
	/**
	 * Reads one message of the kind SDOUpdate produces, or a header message, into this key. It
	 * checks only the BF 90|A0 tag, not the key ID or any length against the array size. A header
	 * message is handed whole to header.CreateHeaderFromSDO. Otherwise only a 7F49 template is
	 * read, and only its first part, so a private 7F48 body changes nothing.
	 */
	public void CreateKeyFromSDO(byte[] sdo) {
		int pos = 0;
		if ((sdo[0]!=(byte)0xbf)||((sdo[1]!=(byte)0x90)&&(sdo[1]!=(byte)0xa0)))
			throw new RuntimeException(errorMessage);
		
		// Skips the three tag bytes and the length. A short-form length takes one byte and a long
		// form 0x8n takes n+1, so sdo[3] = 0x82 moves pos from 3 to 6.
		pos += 3;
		if (sdo[3]<0)
			pos += (sdo[3] & (byte)0x7f) + 1;
		else
			pos += 1;
		
		if (sdo[pos]==(byte)0xa0) {
			header.CreateHeaderFromSDO(sdo);
			return;
		}
		// Only the second byte of the template tag is tested.
		if (sdo[pos+1]==(byte)0x49) {
			pos += 2;
			if (sdo[pos]<0)
				pos += (sdo[pos] & (byte)0x7f) + 1;
			else
				pos += 1;
			
			if (sdo[pos]==(byte)0x81) {
				pos += 1;
				if (sdo[pos]<0)
					pos += (sdo[pos] & (byte)0x7f) + 1;
				else
					pos += 1;
				// The modulus, and below the exponent, take every byte to the end of the array
				// rather than the stated length.
				modulus = new byte[sdo.length- pos];
				System.arraycopy(sdo, pos, modulus, 0, modulus.length);
				return;
			}
			if (sdo[pos]==(byte)0x82) {
				pos += 1;
				if (sdo[pos]<0)
					pos += (sdo[pos] & (byte)0x7f) + 1;
				else
					pos += 1;
				publicExponent = new byte[sdo.length- pos];
				System.arraycopy(sdo, pos, publicExponent, 0, publicExponent.length);
				return;
			}
			if ((sdo[pos]==(byte)0x5f)&&(sdo[pos + 1]==(byte)0x20)) {
				// The chr length is read as a single signed byte at pos + 2.
				this.chr =  new byte[sdo[pos + 2]];
				System.arraycopy(sdo, pos + 3, chr, 0, chr.length);
				return;
			}
			if ((sdo[pos]==(byte)0x5f)&&(sdo[pos + 1]==(byte)0x4c)) {
				// Skips the length byte at pos + 2 and takes the value, which makes cha present.
				this.cha = sdo[pos + 3];
			}
		}
	}
	
}
