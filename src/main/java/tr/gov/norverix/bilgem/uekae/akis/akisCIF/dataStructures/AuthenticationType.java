/*
 * Four authentication modes, each a bare constant with no coding attached.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum AuthenticationType {
	ASYM_DEVICE_AUTH_SM, ROLE_AUTH_SM, ASYM_DEVICE_AUTH_CDS, ASYM_DEVICE_AUTH_SM_CDS
}
