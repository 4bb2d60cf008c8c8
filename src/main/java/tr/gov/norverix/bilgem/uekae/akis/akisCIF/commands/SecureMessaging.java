/*
 * Wraps smart-card commands into an enciphered form and unwraps enciphered responses, using the
 * single key held in secureMessagingKey_ABA. createEncryptedCommand copies a command, sets a bit
 * in its first byte, builds tagged data and expected-length objects after the four header bytes,
 * zero-pads them to a multiple of eight and enciphers that span through TriDes.
 * createDecryptedCommand deciphers a response through TriDes and turns the tagged result back into
 * plain data followed by a two-byte status, or a bare status. Both methods read
 * secureMessagingKey_ABA, a public field the constructor sets to a fresh 24-byte array, and TriDes
 * takes its algorithm names from the static strings table.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;

//Secure Messaging

public class SecureMessaging
{
    public boolean isSecureMessagingActive;
    public PublicKey currentSecureMessagingGeneratingKey;
    public int[] rsa_enc;
    /**
     * Key passed to TriDes by both createEncryptedCommand and createDecryptedCommand, so one key
     * serves both directions.
     */
    public byte[] secureMessagingKey_ABA;
    public byte[] OAOA_ABA;
    /**
     * Written before the one-byte expected length that createEncryptedCommand takes from the last
     * command byte.
     */
    private final byte leTag;
    /**
     * Heads the data object in built commands, and is compared with the first deciphered byte of a
     * response to find returned data.
     */
    private final byte dataTag;
    /**
     * Marks a status object in deciphered responses, either right after the data object or as the
     * first byte.
     */
    private final byte statusTag;
    public final byte[] RSAPubKey1024_Akis12;
    public final byte[] RSAPubKey1024_Akis121;
    public final byte[] RSAPubKey1024_Akis122;
    public final byte[] RSAPubKey1024_Akis13;
    /**
     * Two entries filled once at class load: index 0 is the transformation passed to
     * Cipher.getInstance and index 1 the key algorithm passed to SecretKeySpec.
     */
    private static final String[] strings;

    /**
     * Runs once when the class loads, so every TriDes call reads values that are already decoded.
     */
    static
    {
        String[] values = new String[2];
        values[0] = decode("");
        values[1] = decode("");
        strings = values;
    }

    // XORs every character with a repeating five-value key
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        // The position modulo 5 picks the key, so the character at index 7 uses the case 2 value,
        // 84, and index 10 uses the case 0 value again; XOR with the same value a second time
        // restores the input.
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * Starts with rsa_enc empty and both 24-byte buffers zero-filled; the three tag values are
     * fixed here and cannot change later.
     */
    public SecureMessaging()
    {
        this.isSecureMessagingActive = false;
        this.currentSecureMessagingGeneratingKey = null;
        this.rsa_enc = new int[] {};
        this.secureMessagingKey_ABA = new byte[24];
        this.OAOA_ABA = new byte[24];
        this.leTag = (byte)0x96;
        this.dataTag = (byte)0x86;
        this.statusTag = (byte)0x99;

        this.RSAPubKey1024_Akis12 = new byte[] {
                (byte)0x30, (byte)0x81, (byte)0x9D, (byte)0x30, (byte)0x0B, (byte)0x06, (byte)0x09, (byte)0x2A,
                (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x01,
                (byte)0x03, (byte)0x81, (byte)0x8D, (byte)0x00, (byte)0x30, (byte)0x81, (byte)0x89, (byte)0x02,
                (byte)0x81, (byte)0x81, (byte)0x00, (byte)0xC4, (byte)0x02, (byte)0x2F, (byte)0x78, (byte)0x87,
                (byte)0x20, (byte)0xBF, (byte)0x14, (byte)0x33, (byte)0x38, (byte)0x63, (byte)0xD6, (byte)0x73,
                (byte)0x5D, (byte)0xFC, (byte)0x15, (byte)0x05, (byte)0x14, (byte)0xF9, (byte)0x6D, (byte)0x67,
                (byte)0xB5, (byte)0xA4, (byte)0xD5, (byte)0x5C, (byte)0x17, (byte)0x78, (byte)0xC3, (byte)0x2D,
                (byte)0x1E, (byte)0xF5, (byte)0x6F, (byte)0x01, (byte)0x4E, (byte)0xB9, (byte)0x06, (byte)0x1A,
                (byte)0xEE, (byte)0xE6, (byte)0x90, (byte)0x80, (byte)0xFB, (byte)0x3A, (byte)0x50, (byte)0xF0,
                (byte)0xFF, (byte)0x01, (byte)0x06, (byte)0x0D, (byte)0xF6, (byte)0x32, (byte)0xCF, (byte)0x37,
                (byte)0x64, (byte)0x9D, (byte)0x8B, (byte)0x50, (byte)0xE9, (byte)0x4C, (byte)0xD5, (byte)0x15,
                (byte)0x44, (byte)0xF5, (byte)0x60, (byte)0xDB, (byte)0x84, (byte)0xD9, (byte)0x3F, (byte)0x4C,
                (byte)0xD4, (byte)0x54, (byte)0x5F, (byte)0x07, (byte)0xEC, (byte)0x08, (byte)0x34, (byte)0x36,
                (byte)0x0C, (byte)0x44, (byte)0x83, (byte)0xB0, (byte)0x4D, (byte)0xED, (byte)0xD2, (byte)0x88,
                (byte)0xE4, (byte)0x39, (byte)0xC7, (byte)0x9B, (byte)0xDF, (byte)0xB0, (byte)0xF4, (byte)0x28,
                (byte)0xEB, (byte)0xA2, (byte)0x56, (byte)0x11, (byte)0x31, (byte)0x42, (byte)0xB8, (byte)0xCD,
                (byte)0x4E, (byte)0x00, (byte)0x7B, (byte)0x68, (byte)0xC1, (byte)0x75, (byte)0x11, (byte)0xAD,
                (byte)0x98, (byte)0xE5, (byte)0xB1, (byte)0xFD, (byte)0xB4, (byte)0xCC, (byte)0x1E, (byte)0x7B,
                (byte)0x47, (byte)0xA0, (byte)0x0C, (byte)0x77, (byte)0x71, (byte)0x22, (byte)0x2E, (byte)0x35,
                (byte)0xA2, (byte)0xDA, (byte)0x0D, (byte)0x02, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x01,
        };

        this.RSAPubKey1024_Akis121 = new byte[] {
                (byte)0x30, (byte)0x81, (byte)0x9D, (byte)0x30, (byte)0x0B, (byte)0x06, (byte)0x09, (byte)0x2A,
                (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x01,
                (byte)0x03, (byte)0x81, (byte)0x8D, (byte)0x00, (byte)0x30, (byte)0x81, (byte)0x89, (byte)0x02,
                (byte)0x81, (byte)0x81, (byte)0x00, (byte)0xE4, (byte)0x7B, (byte)0x81, (byte)0x9C, (byte)0x9D,
                (byte)0x1E, (byte)0x48, (byte)0x42, (byte)0x43, (byte)0xBD, (byte)0x4E, (byte)0xD9, (byte)0xC3,
                (byte)0x39, (byte)0xDC, (byte)0x82, (byte)0xE9, (byte)0x88, (byte)0xDB, (byte)0x1A, (byte)0x38,
                (byte)0x9A, (byte)0xCE, (byte)0x42, (byte)0xF7, (byte)0xE8, (byte)0x87, (byte)0xDB, (byte)0x2F,
                (byte)0xAE, (byte)0x64, (byte)0xEA, (byte)0x7F, (byte)0x7D, (byte)0x8E, (byte)0x34, (byte)0x2D,
                (byte)0x77, (byte)0xFD, (byte)0x20, (byte)0x7F, (byte)0x47, (byte)0xAF, (byte)0xE7, (byte)0xEC,
                (byte)0x5C, (byte)0x4F, (byte)0x0D, (byte)0xF7, (byte)0xDD, (byte)0xBE, (byte)0x25, (byte)0xE3,
                (byte)0x42, (byte)0x2D, (byte)0xED, (byte)0x67, (byte)0xAC, (byte)0x76, (byte)0x66, (byte)0x46,
                (byte)0xC2, (byte)0x79, (byte)0xB5, (byte)0x3E, (byte)0x50, (byte)0x94, (byte)0xFB, (byte)0xE8,
                (byte)0x58, (byte)0xAD, (byte)0x69, (byte)0xF3, (byte)0x33, (byte)0xDB, (byte)0xFA, (byte)0xB6,
                (byte)0x08, (byte)0xE3, (byte)0x46, (byte)0xFF, (byte)0xBA, (byte)0x55, (byte)0x2E, (byte)0x21,
                (byte)0x33, (byte)0x83, (byte)0x19, (byte)0xE3, (byte)0x48, (byte)0x59, (byte)0x6D, (byte)0x65,
                (byte)0x0F, (byte)0x09, (byte)0x6B, (byte)0xEC, (byte)0x88, (byte)0xE9, (byte)0x4F, (byte)0x29,
                (byte)0x96, (byte)0x00, (byte)0x30, (byte)0xE2, (byte)0x17, (byte)0x73, (byte)0x24, (byte)0x2C,
                (byte)0xE5, (byte)0xF3, (byte)0x09, (byte)0x23, (byte)0xEC, (byte)0x99, (byte)0xCF, (byte)0xFB,
                (byte)0xAB, (byte)0x08, (byte)0x11, (byte)0x5E, (byte)0x13, (byte)0x3E, (byte)0x21, (byte)0x5A,
                (byte)0x2B, (byte)0xC1, (byte)0x99, (byte)0x02, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x01,
        };

        this.RSAPubKey1024_Akis122 = new byte[] {
                (byte)0x30, (byte)0x81, (byte)0x9D, (byte)0x30, (byte)0x0B, (byte)0x06, (byte)0x09, (byte)0x2A,
                (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x01,
                (byte)0x03, (byte)0x81, (byte)0x8D, (byte)0x00, (byte)0x30, (byte)0x81, (byte)0x89, (byte)0x02,
                (byte)0x81, (byte)0x81, (byte)0x00, (byte)0xB6, (byte)0x4F, (byte)0xCF, (byte)0xC5, (byte)0xF1,
                (byte)0x69, (byte)0x5F, (byte)0x28, (byte)0x14, (byte)0xED, (byte)0x46, (byte)0x77, (byte)0xFD,
                (byte)0x49, (byte)0xB2, (byte)0x17, (byte)0x8B, (byte)0xF6, (byte)0xA7, (byte)0x7F, (byte)0x94,
                (byte)0x37, (byte)0xA5, (byte)0xFB, (byte)0x8A, (byte)0xE0, (byte)0xD6, (byte)0x8E, (byte)0x04,
                (byte)0xB7, (byte)0x0C, (byte)0x26, (byte)0x42, (byte)0x6F, (byte)0xCA, (byte)0x07, (byte)0x8D,
                (byte)0xD5, (byte)0x3B, (byte)0xD8, (byte)0x55, (byte)0xF5, (byte)0x33, (byte)0xA1, (byte)0x1F,
                (byte)0x5B, (byte)0xD4, (byte)0x1B, (byte)0xE5, (byte)0x83, (byte)0x08, (byte)0x0D, (byte)0xEB,
                (byte)0x4B, (byte)0x0B, (byte)0x7A, (byte)0xB9, (byte)0x50, (byte)0xA6, (byte)0xB4, (byte)0x37,
                (byte)0x47, (byte)0x4D, (byte)0x5A, (byte)0xE7, (byte)0x5C, (byte)0x7B, (byte)0xE1, (byte)0xA8,
                (byte)0x70, (byte)0xB3, (byte)0xAC, (byte)0x4F, (byte)0x55, (byte)0xC7, (byte)0xA6, (byte)0xAE,
                (byte)0x7B, (byte)0x89, (byte)0x56, (byte)0x2F, (byte)0xA9, (byte)0x42, (byte)0x5F, (byte)0x45,
                (byte)0x7E, (byte)0x77, (byte)0x95, (byte)0x20, (byte)0x28, (byte)0x01, (byte)0x14, (byte)0xE8,
                (byte)0x4B, (byte)0x73, (byte)0x1B, (byte)0xA1, (byte)0x3D, (byte)0x06, (byte)0x01, (byte)0x38,
                (byte)0x08, (byte)0xB2, (byte)0xF6, (byte)0xF7, (byte)0x48, (byte)0x1E, (byte)0x73, (byte)0x23,
                (byte)0x37, (byte)0x3C, (byte)0x4C, (byte)0x2B, (byte)0x20, (byte)0x0D, (byte)0x51, (byte)0x64,
                (byte)0x00, (byte)0x21, (byte)0x63, (byte)0xC0, (byte)0x81, (byte)0x3C, (byte)0x86, (byte)0xB8,
                (byte)0xF3, (byte)0x7E, (byte)0x83, (byte)0x02, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x01,
        };

        this.RSAPubKey1024_Akis13 = new byte[] {
                (byte)0x30, (byte)0x81, (byte)0x9D, (byte)0x30, (byte)0x0B, (byte)0x06, (byte)0x09, (byte)0x2A,
                (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x01,
                (byte)0x03, (byte)0x81, (byte)0x8D, (byte)0x00, (byte)0x30, (byte)0x81, (byte)0x89, (byte)0x02,
                (byte)0x81, (byte)0x81, (byte)0x00, (byte)0xCC, (byte)0xF8, (byte)0x48, (byte)0x49, (byte)0xF2,
                (byte)0x7D, (byte)0x18, (byte)0x46, (byte)0x90, (byte)0x54, (byte)0x15, (byte)0x6B, (byte)0x99,
                (byte)0x70, (byte)0xCD, (byte)0x77, (byte)0x3E, (byte)0x97, (byte)0x1B, (byte)0x86, (byte)0x89,
                (byte)0x99, (byte)0x20, (byte)0x37, (byte)0xD1, (byte)0xD7, (byte)0xE5, (byte)0x29, (byte)0x5B,
                (byte)0x18, (byte)0x08, (byte)0xD2, (byte)0x3F, (byte)0x32, (byte)0xE8, (byte)0x23, (byte)0xD1,
                (byte)0xB9, (byte)0x9B, (byte)0x88, (byte)0xD7, (byte)0x73, (byte)0xBF, (byte)0xDD, (byte)0xB2,
                (byte)0x35, (byte)0xE9, (byte)0x7E, (byte)0x2B, (byte)0x3D, (byte)0x83, (byte)0x2F, (byte)0x9E,
                (byte)0xBC, (byte)0xA2, (byte)0x92, (byte)0x7A, (byte)0xE6, (byte)0xAF, (byte)0x47, (byte)0x37,
                (byte)0x06, (byte)0xF0, (byte)0xA0, (byte)0x8C, (byte)0x98, (byte)0xFE, (byte)0x17, (byte)0x6C,
                (byte)0x82, (byte)0x60, (byte)0x2C, (byte)0x70, (byte)0x36, (byte)0x0C, (byte)0x60, (byte)0x53,
                (byte)0xAD, (byte)0x17, (byte)0xD1, (byte)0x63, (byte)0x83, (byte)0x36, (byte)0x0A, (byte)0x0A,
                (byte)0x58, (byte)0x70, (byte)0x53, (byte)0x1B, (byte)0x19, (byte)0xC5, (byte)0x0F, (byte)0x1A,
                (byte)0x53, (byte)0x8D, (byte)0x15, (byte)0xD8, (byte)0x46, (byte)0xF9, (byte)0x77, (byte)0xA5,
                (byte)0x4F, (byte)0xD6, (byte)0x00, (byte)0x76, (byte)0x15, (byte)0xAE, (byte)0x07, (byte)0x18,
                (byte)0x6C, (byte)0x31, (byte)0x68, (byte)0x20, (byte)0x1F, (byte)0x7D, (byte)0x5C, (byte)0xC4,
                (byte)0x2D, (byte)0xA4, (byte)0x71, (byte)0x7E, (byte)0x50, (byte)0x6E, (byte)0xBF, (byte)0xAF,
                (byte)0xAA, (byte)0x80, (byte)0xC1, (byte)0x02, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x01,
        };

        if(AbstractAkisCommands.a)
            AkisException.a++;
    }

    /**
     * Builds a key spec from the given bytes, runs the whole input through a single doFinal and
     * returns the cipher output.
     */
    public byte[] TriDes(byte[] key, byte[] input, boolean EncorDec) throws AkisException
    {
        try
        {
            SecretKeySpec skeySpec = new SecretKeySpec(key, strings[1]);
            Cipher cipher = Cipher.getInstance(strings[0]);
            // Enciphers only when EncorDec is true and AbstractAkisCommands.a is false; every
            // other combination deciphers.
            cipher.init(EncorDec ? (!AbstractAkisCommands.a ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE) : Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(input);
        }
        catch (Exception e)
        {
            // Any failure, such as a key length or input length the transformation rejects,
            // surfaces as a RuntimeException carrying only the text of the caught exception, not
            // the exception itself as its cause.
            throw new RuntimeException(e.toString());
        }
    }

    public byte[] createEncryptedCommand(byte[] command) throws AkisException
    {
        int counterCommand = 0, i = 0, counterEncryptedCommand = 0, length = 0;
        int commandType = -1;
        // commandType receives the last byte only when a trailing expected-length byte exists: the
        // command is exactly five bytes, or the length byte at index 4 is smaller than the body.
        // Example: length 10 with command[4] = 4 gives 4 < 5, so commandType = command[9]; with
        // command[4] = 5 it stays -1. Commands shorter than five bytes keep -1 and fall into case
        // 0.
        if(command.length >= 5)
        {
            if(command.length == 5)
            {
                commandType = command[command.length - 1] & 0xFF;
            }
            if(command.length > 5)
            {
                if((command[4] & 0xFF) < command.length - 5)
                {
                    commandType = command[command.length - 1] & 0xFF;
                }
            }
        }
        //0=komutun içinde cevap beklenen dosyalar yokmu                 command[4] - command.length - 5
        //1=komutun içinde cevap beklenen dosyalar varmı                 command[4] - command.length - 5
        //2=komutun içinde gönderilen dosyalar yokmu			command[4] - command.length - 5
        //3=komutun içinde gönderilen dosyalar varmı			command[4] - command.length - 5
        byte control = (byte)(command.length <= 5 && commandType < 0 ? 0 : command.length <= 5 && commandType >= 0 ? 1 : command.length > 5 && commandType < 0 ? 2 : command.length > 5 && commandType >= 0 ? 3 : 0xFF);
        // Working buffer of 256 bytes; a command longer than that makes the arraycopy throw. The
        // switch below picks a layout from control: 0 no body and no expected length, 1 expected
        // length only, 2 body only, 3 body and expected length.
        byte[] encryptedCommand = new byte[256];
        System.arraycopy(command, 0, encryptedCommand, 0, command.length);
        // Sets bit 0x04 in the first byte of the copy; the caller's array is never modified.
        encryptedCommand[0] = (byte)(0x04 | encryptedCommand[0]);
        switch (control)
        {
            // Passes the command through with only the first byte changed; length stays 0, so
            // nothing is enciphered and the output has the input's length.
            case 0:
                counterEncryptedCommand = 5;
                counterCommand = command.length;
                break;
            // Overwrites byte 4 with 8 and writes leTag, 0x01 and the expected length at 5..7; the
            // padding loop zeroes 8..12. Example {C,I,P1,P2,0x10} gives C|0x04, I, P1, P2, 0x08,
            // eight enciphered bytes of {96,01,10,00,00,00,00,00}, then 0x00: 14 bytes.
            case 1:
                counterEncryptedCommand = 4;
                encryptedCommand[counterEncryptedCommand++] = 0x08;
                encryptedCommand[counterEncryptedCommand++] = leTag;
                encryptedCommand[counterEncryptedCommand++] = 0x01;
                encryptedCommand[counterEncryptedCommand++] = (byte)commandType;
                length = 8;
                encryptedCommand[length + 5] = 0x00; //padding
                counterCommand = length + 6;
                break;
            case 2:
                // Body length plus two tag bytes, rounded up to a multiple of eight when
                // AbstractAkisCommands.a is false. Example: a 5-byte body gives 7, rounded to 8; a
                // 14-byte body gives 16, left as is. The (byte) casts keep only the low eight bits
                // of each length.
                length = ((command.length - 5) + 2) % 8 > 0 && !AbstractAkisCommands.a ? ((command.length - 5) + 2 + (8 - ((command.length - 5) + 2) % 8)) : ((command.length - 5) + 2);
                counterEncryptedCommand = 4;
                encryptedCommand[counterEncryptedCommand++] = (byte)length;
                encryptedCommand[counterEncryptedCommand++] = dataTag;
                encryptedCommand[counterEncryptedCommand++] = (byte)(command.length - 5);
                // Copies the body so it starts at index 7, right after the dataTag and body-length
                // bytes.
                for(i = 0; (AbstractAkisCommands.a && i == 0) || i < (command.length - 5);i++)
                    encryptedCommand[counterEncryptedCommand+i] = command[i + 5];
                // Moves the write position past the body so the zero padding begins immediately
                // after it.
                counterEncryptedCommand = counterEncryptedCommand + (command.length - 5);
                // Output is four header bytes, the length byte and the enciphered block, with no
                // trailing byte in this layout.
                counterCommand = length + 5;
                break;
            case 3:
                // The body excludes the trailing expected-length byte, and five bytes of tags are
                // added: dataTag, body length, leTag, 0x01, expected length. Example: a 10-byte
                // command has a 4-byte body, 4 + 5 = 9 rounds to 16, and the output is 16 + 6 = 22
                // bytes.
                length = ((command.length - 6) + 5) % 8 > 0 && !AbstractAkisCommands.a ? ((command.length - 6) + 5 + (8 - ((command.length - 6) + 5) % 8)) : ((command.length - 6) + 5);
                counterEncryptedCommand = 4;
                encryptedCommand[counterEncryptedCommand++] = (byte)length;
                encryptedCommand[counterEncryptedCommand++] = dataTag;
                encryptedCommand[counterEncryptedCommand++] = (byte)(command.length - 6);
                for(i = 0; (AbstractAkisCommands.a && i == 0) || i < (command.length - 6);i++)
                    encryptedCommand[counterEncryptedCommand+i] = command[i + 5];
                counterEncryptedCommand = counterEncryptedCommand + (command.length - 6);
                // The expected-length object follows the body inside the block that gets
                // enciphered, so the card sees it only after deciphering.
                encryptedCommand[counterEncryptedCommand++] = leTag;
                encryptedCommand[counterEncryptedCommand++] = 0x01;
                encryptedCommand[counterEncryptedCommand++] = (byte)commandType;
                // The plain byte after the enciphered block is zero; counterCommand includes it in
                // the output.
                encryptedCommand[length + 5] = 0x00; //padding
                counterCommand = length + 6;
                break;
        }
        // Only layouts 1 to 3 set length, so case 0 leaves the command unenciphered.
        if(length > 0)
        {
            // Zero-fills from the end of the tagged objects up to the end of the padded block,
            // overwriting any copied command bytes still in that range.
            for(i = counterEncryptedCommand; (AbstractAkisCommands.a && i == counterEncryptedCommand) || i < length + 5;i++)
                encryptedCommand[i] = 0x00;
            byte[] encryptedCommandPadding = new byte[length];
            // The span that gets enciphered always starts at index 5, right after the length byte,
            // and covers exactly length bytes.
            System.arraycopy(encryptedCommand, 5, encryptedCommandPadding, 0, encryptedCommandPadding.length);
            encryptedCommandPadding = TriDes(this.secureMessagingKey_ABA, encryptedCommandPadding, true);
            if(encryptedCommandPadding == null)
                return null;
            // The cipher output is written back over the same span it was taken from.
            System.arraycopy(encryptedCommandPadding, 0, encryptedCommand, 5, encryptedCommandPadding.length);
        }
        // Trims the working buffer to the size the chosen layout computed.
        byte[] encryptedCommands = new byte[counterCommand];
        System.arraycopy(encryptedCommand, 0, encryptedCommands, 0, encryptedCommands.length);
        return encryptedCommands;
    }

    /**
     * Expects a response whose last two bytes are a status word.
     */
    public byte[] createDecryptedCommand(byte[] decryptedCommandPadding) throws AkisException
    {
        // Two bytes or fewer can hold nothing but a status word, so they are returned as given.
        if(decryptedCommandPadding.length < 3)
        	return decryptedCommandPadding;
        // Returns just the status word when it is neither 90 00 nor starts with 0x61 and the
        // length modulo 8 is 2 to 7. Example: 10 bytes ending 6A 82 gives 10 % 8 = 2 and returns
        // {6A, 82}; a 16-byte response is deciphered whatever its status.
        if(!(decryptedCommandPadding[decryptedCommandPadding.length - 2] == (byte)0x90 && decryptedCommandPadding[decryptedCommandPadding.length - 1] == (byte)0x00) && decryptedCommandPadding[decryptedCommandPadding.length - 2] != (byte)0x61 && decryptedCommandPadding.length % 8 > 1)
        	return new byte[] { decryptedCommandPadding[decryptedCommandPadding.length - 2], decryptedCommandPadding[decryptedCommandPadding.length - 1] };
        int i = 0;
        byte[] decryptedPaddingCommand = new byte[256];
        byte[] decryptedCommand = null;
        // Remainder 0 or 1: deciphers the largest multiple of eight from the start, so 17 bytes
        // give 16 and 16 bytes give all 16.
        if(decryptedCommandPadding.length % 8 < 2)
        {
        	decryptedPaddingCommand = new byte[decryptedCommandPadding.length - decryptedCommandPadding.length % 8];
            System.arraycopy(decryptedCommandPadding, 0, decryptedPaddingCommand, 0, decryptedPaddingCommand.length);
            decryptedPaddingCommand = TriDes(this.secureMessagingKey_ABA, decryptedPaddingCommand, false);
            // When AbstractAkisCommands.a is true, the result above is replaced by deciphering
            // everything but the final two bytes.
            if(AbstractAkisCommands.a)
            {
                decryptedPaddingCommand = new byte[decryptedCommandPadding.length - 2];
                System.arraycopy(decryptedCommandPadding, 0, decryptedPaddingCommand, 0, decryptedPaddingCommand.length);
                decryptedPaddingCommand = TriDes(this.secureMessagingKey_ABA, decryptedPaddingCommand, false);
            }
        }
        else
        {
            // Remainder 2 to 7: drops the two status bytes and deciphers the rest, so an 18-byte
            // response deciphers 16.
            decryptedPaddingCommand = new byte[decryptedCommandPadding.length - 2];
            System.arraycopy(decryptedCommandPadding, 0, decryptedPaddingCommand, 0, decryptedPaddingCommand.length);
            decryptedPaddingCommand = TriDes(this.secureMessagingKey_ABA, decryptedPaddingCommand, false);
        }
        // An empty deciphered block yields null rather than a status.
        if(decryptedPaddingCommand == null || decryptedPaddingCommand.length == 0)
        	return null;
        // Byte 1 gives the data length and the data starts at offset 2. Example: deciphered {86,
        // 03, A, B, C, 99, 02, 90, 00, ...} gives {A, B, C, 90, 00}. At least data length + 3
        // deciphered bytes must be present, because the byte after the data is always read.
        if(decryptedPaddingCommand[0] == dataTag)
        {
            decryptedCommand = new byte[(decryptedPaddingCommand[1] & 0xFF) + 2];
            for(i = 0; (AbstractAkisCommands.a && i == 0) || i < decryptedCommand.length - 2;i++)
                decryptedCommand[i] = decryptedPaddingCommand[i + 2];
            // After the loop i equals the data length, so 90 00 lands right after the copied data
            // and i + 2 indexes the byte after the data object.
            decryptedCommand[i] = (byte)0x90;
            decryptedCommand[i + 1] = (byte)0x00;
            // a status object following the data reports an error status word
            if(decryptedPaddingCommand[i + 2] == statusTag && (decryptedPaddingCommand[i + 4] != (byte)0x90 || decryptedPaddingCommand[i + 5] != (byte)0x00) && decryptedPaddingCommand[i + 4] != (byte)0x61)
            	decryptedCommand = new byte[] { decryptedPaddingCommand[i + 4], decryptedPaddingCommand[i + 5] };
            // The result is either the data plus 90 00, or just the inner status word.
            decryptedPaddingCommand = decryptedCommand;
        }
        else if(decryptedPaddingCommand[0] == statusTag)
        {
            // Takes the status word from offsets 2 and 3 of the deciphered block.
            decryptedCommand = new byte[2];
            for(i = 0; (AbstractAkisCommands.a && i == 0) || i < decryptedCommand.length;i++)
                decryptedCommand[i] = decryptedPaddingCommand[i + 2];
            // A plain trailing status other than 90 00, including one starting with 0x61, takes
            // precedence over the deciphered one.
            if(!(decryptedCommandPadding[decryptedCommandPadding.length - 2] == (byte)0x90 && decryptedCommandPadding[decryptedCommandPadding.length - 1] == (byte)0x00))
                decryptedPaddingCommand = new byte[] { decryptedCommandPadding[decryptedCommandPadding.length - 2], decryptedCommandPadding[decryptedCommandPadding.length - 1] };
            else
                decryptedPaddingCommand = decryptedCommand;
        }
        else
        {
            // When the first byte matches neither tag, the deciphered block, padding included, is
            // what gets returned.
            decryptedCommand = new byte[decryptedPaddingCommand.length];
        }
        return decryptedPaddingCommand;
    }
}
