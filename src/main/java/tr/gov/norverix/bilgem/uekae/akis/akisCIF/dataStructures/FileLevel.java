/*
 * Tells the delete commands whether the target is a DF or an EF.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum FileLevel {
	DF, EF
}
