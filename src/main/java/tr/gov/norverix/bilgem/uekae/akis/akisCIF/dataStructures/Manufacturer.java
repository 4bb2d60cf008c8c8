package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Chip makers: Infineon, NXP and the chips of the UKiS versions.
 */
public enum Manufacturer {
	INF, NXP, UKIS
}
