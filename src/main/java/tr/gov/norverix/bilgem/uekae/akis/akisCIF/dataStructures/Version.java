/*
 * Card versions, looked up by number through getVersion, which scans the constants in declaration
 * order and returns the one whose number equals the argument, or null if none does. Each constant
 * also carries its chip maker, which AbstractAkisCommands copies into its manufacturer field.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Card versions, each with the number that CIFFactory builds from its ATR and
 * the maker of its chip.
 */
public enum Version {
	/**
	 * All 25 numbers are distinct, so a lookup matches at most one constant.
	 */
	V10_UEKAE(0x1012, Manufacturer.INF),
	V11_UEKAE_INF(0x1202, Manufacturer.INF),
	V12_UEKAE_INF(0x1212, Manufacturer.INF),
	V12_UEKAE_NXP(0x1213, Manufacturer.NXP),
	V12_UEKAE_UKiS(0x1221, Manufacturer.UKIS),
	V121_UEKAE_INF(0x1252, Manufacturer.INF),
	V121_UEKAE_NXP(0x1253, Manufacturer.NXP),
	V121_UEKAE_UKiS(0x1261, Manufacturer.UKIS),
	V121_UEKAE_UKIS_HHNEC(0x1264, Manufacturer.UKIS),
	V121_UEKAE_UKiS_SMIC(0x1265, Manufacturer.UKIS),
	V122_UEKAE_INF(0x1292, Manufacturer.INF),
	V122_UEKAE_NXP(0x1293, Manufacturer.NXP),
	V122_UEKAE_UKiS_HHNEC(0x12A4, Manufacturer.UKIS),
	V122_UEKAE_UKiS_SMIC(0x12A5, Manufacturer.UKIS),
	V13_UEKAE_INF(0x12D2, Manufacturer.INF),
	V14_UEKAE_INF(0x1412, Manufacturer.INF),
	V14_UEKAE_NXP(0x1413, Manufacturer.NXP),
	V2_UEKAE_INF(0x2012, Manufacturer.INF),
	V2_UEKAE_NXP(0x2013, Manufacturer.NXP),
	V21_UEKAE_INF(0x2212, Manufacturer.INF),
	V21_UEKAE_NXP(0x2213, Manufacturer.NXP),
	V22_UEKAE_INF(0x28D2, Manufacturer.INF),
	V22_UEKAE_NXP(0x28D3, Manufacturer.NXP),
	V22_UEKAE_UKIS_HHNEC(0x28D4, Manufacturer.UKIS),
	V22_UEKAE_UKIS_SMIC(0x28D5, Manufacturer.UKIS);

	private final int versionNumber;
	private final Manufacturer manufacturer;

	private Version(int versionNumber, Manufacturer manufacturer) {
		this.versionNumber = versionNumber;
		this.manufacturer = manufacturer;
	}

	public Manufacturer getManufacturer() {
		return manufacturer;
	}

	/**
	 * @return the version of the given number, null if there is none
	 */
	public static Version getVersion(int versionNumber) {
		// A linear scan over all 25 constants; for example, 0x1253 returns V121_UEKAE_NXP and
		// 0x1254 returns null.
		for (Version version : values()) {
			if (version.versionNumber == versionNumber)
				return version;
		}
		// An unknown number is no error here, so callers must handle the null themselves.
		return null;
	}
}
