/*
 * Reads the card's ATR through the transmitter and derives a two-byte version code from its
 * historical bytes or raw bytes. It maps that code to a Version and returns the matching
 * command-set object. Layouts are tested in a fixed order inside a labeled block. With the local
 * flag false, the first match leaves the block; otherwise later matches overwrite earlier ones.
 * Bytes that fit no layout, lack the marker, or map to an unhandled Version raise
 * UnrecognizedCardException.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.math.BigInteger;
import java.util.Arrays;

import javax.smartcardio.ATR;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnrecognizedCardException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class CIFFactory {

    static {
        V10_ATR = "";
    }

    public CIFFactory() {
    }

    protected static String V10_ATR;

    public static AbstractAkisCommands getAkisCIFInstance(ICommandTransmitter cc) throws UnrecognizedCardException, AkisException {

        boolean flag = AbstractAkisCommands.a;
        AbstractAkisCommands commands;
        // Five-byte marker that the historical bytes must contain in the last two layouts checked.
        byte[] hisBytes = {0x55, 0x45, 0x4B, 0x41, 0x45};
        ATR atr = cc.atr();
        byte[] versionBytes = new byte[2];
        byte[] b = atr.getHistoricalBytes();
        // Every layout reads historical bytes up to index 8, so shorter sequences are rejected
        // before any check.
        if (b.length < 9) {
            throw new UnrecognizedCardException();
        }

        // The first matching ATR layout determines the two version bytes
        detection:
        {
            // Version bytes come directly from historical bytes 7 and 8, so 0x20 0x12 gives the
            // code 0x2012, which is 8210.
            if (b[7] == (byte) 0x20 && b[8] == (byte) 0x12) {
                versionBytes[0] = b[7];
                versionBytes[1] = b[8];
                if (!flag) {
                    break detection;
                }
            }
            if (b[7] == (byte) 0x20 && b[8] == (byte) 0x13) {
                versionBytes[0] = b[7];
                versionBytes[1] = b[8];
                if (!flag) {
                    break detection;
                }
            }
            if (b[5] == (byte) 0x20) {
                if (b[4] == (byte) 0x20) {
                    versionBytes[0] = b[5];
                    // Only the low six bits of byte 6 are kept, so 0xC5 becomes 0x05 and the code
                    // is 0x2005.
                    versionBytes[1] = (byte) (b[6] & 0x3f);
                    if (!flag) {
                        break detection;
                    }
                }
                // The high nibble of byte 5 is kept, and its low three bits are shifted left by 1,
                // or by 2 when bit 7 of byte 6 is set. For b[5]=0x23 and b[6]=0x80 this gives
                // 0x20|(3<<2)=0x2C, with byte 4 as the second byte.
                versionBytes[0] = (byte) ((b[5] & 0xF0) | ((b[5] & 0x07) << (1 + ((b[6] >> 7) & 0x01))));
                versionBytes[1] = b[4];
                if (!flag) {
                    break detection;
                }
            }
            if ((b[5] & 0xF0) == 0x20) {
                versionBytes[0] = (byte) ((b[5] & 0xF0) | ((b[5] & 0x07) << (1 + ((b[6] >> 7) & 0x01))));
                versionBytes[1] = b[4];
                if (!flag) {
                    break detection;
                }
            }
            // These two layouts read indices 9 and 10 of the full ATR, not of the historical
            // bytes.
            if (atr.getBytes()[9] == 0x14 && atr.getBytes()[10] == 0x13) {
                versionBytes[0] = atr.getBytes()[9];
                versionBytes[1] = atr.getBytes()[10];
                if (!flag) {
                    break detection;
                }
            }
            if (atr.getBytes()[9] == 0x14 && atr.getBytes()[10] == 0x12) {
                versionBytes[0] = atr.getBytes()[9];
                versionBytes[1] = atr.getBytes()[10];
                if (!flag) {
                    break detection;
                }
            }
            if (b[0] == 0x00 || b[0] == (byte) 0x80) {

                // The marker must sit at historical bytes 2 to 6, otherwise the card is rejected
                // without trying the fallback.
                if (!Arrays.equals(hisBytes, Arrays.copyOfRange(b, 2, 7))) {
                    throw new UnrecognizedCardException();
                }
                versionBytes[0] = b[7];
                versionBytes[1] = b[8];
                if (!flag) {
                    break detection;
                }
            }
            // Fallback: the marker must open the historical bytes, and the version is fixed at
            // 0x1012, which is 4114.
            if (!Arrays.equals(hisBytes, Arrays.copyOfRange(b, 0, 5))) {
                throw new UnrecognizedCardException();
            }
            versionBytes[0] = 0x10;
            versionBytes[1] = 0x12;
        }

        // BigInteger reads the two bytes as a signed big-endian value, so a first byte of 0x80 or
        // higher would yield a negative number.
        BigInteger bi = new BigInteger(versionBytes);
        int versionNumber = bi.intValue();

        Version version = Version.getVersion(versionNumber);
        if (version == Version.V10_UEKAE) {
            commands = new CommandsV10(cc, version);
        } else if (version == Version.V11_UEKAE_INF
                || version == Version.V12_UEKAE_INF
                || version == Version.V12_UEKAE_NXP
                || version == Version.V121_UEKAE_INF
                || version == Version.V121_UEKAE_NXP
                || version == Version.V122_UEKAE_INF
                || version == Version.V122_UEKAE_NXP
                || version == Version.V122_UEKAE_UKiS_SMIC
                || version == Version.V122_UEKAE_UKiS_HHNEC
                || version == Version.V12_UEKAE_UKiS
                || version == Version.V121_UEKAE_UKiS
                || version == Version.V121_UEKAE_UKiS_SMIC
                || version == Version.V121_UEKAE_UKIS_HHNEC
                || version == Version.V13_UEKAE_INF) {
            commands = new CommandsV11(cc, version);
        } else if (version == Version.V14_UEKAE_NXP
                || version == Version.V14_UEKAE_INF) {
            commands = new CommandsV14(cc, version);
        } else if (version == Version.V2_UEKAE_NXP
                || version == Version.V2_UEKAE_INF
                || version == Version.V21_UEKAE_NXP
                || version == Version.V21_UEKAE_INF
                || version == Version.V22_UEKAE_NXP
                || version == Version.V22_UEKAE_INF
                || version == Version.V22_UEKAE_UKIS_HHNEC
                || version == Version.V22_UEKAE_UKIS_SMIC) {
            commands = new CommandsV20(cc, version);
        } else {
            throw new UnrecognizedCardException();
        }

        return commands;
    }
}
