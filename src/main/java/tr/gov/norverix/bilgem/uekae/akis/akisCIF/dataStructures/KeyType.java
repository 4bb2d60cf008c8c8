/*
 * The kind of each AkisKey in getKeyInfos' result; it includes an UNKNOWN value.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum KeyType {
	SYMMETRIC, PRIVATE_RSA, PUBLIC_RSA, PIN, UNKNOWN
}
