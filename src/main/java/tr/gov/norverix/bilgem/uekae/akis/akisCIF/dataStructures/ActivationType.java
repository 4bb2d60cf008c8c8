/*
 * Activation modes passed as the second argument of activate(byte[], ActivationType).
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum ActivationType {
	NORMAL, GEM
}
