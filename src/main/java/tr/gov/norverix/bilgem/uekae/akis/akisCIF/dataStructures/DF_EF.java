package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * An entry of a directory listing.
 */
public class DF_EF {
}
