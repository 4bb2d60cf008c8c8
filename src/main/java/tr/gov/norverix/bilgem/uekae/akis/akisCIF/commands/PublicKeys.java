package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

/**
 * The RSA public keys with which the 1.x card versions agree on secure
 * messaging keys; they stand in SecureMessaging.
 */
class PublicKeys {
    private static final SecureMessaging KEYS = new SecureMessaging();

    static final byte[] RSAPubKey1024_Akis12 = KEYS.RSAPubKey1024_Akis12;
    static final byte[] RSAPubKey1024_Akis121 = KEYS.RSAPubKey1024_Akis121;
    static final byte[] RSAPubKey1024_Akis122 = KEYS.RSAPubKey1024_Akis122;
    static final byte[] RSAPubKey1024_Akis13 = KEYS.RSAPubKey1024_Akis13;
}
