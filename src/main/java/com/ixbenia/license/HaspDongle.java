package com.ixbenia.license;

import Aladdin.Hasp;

/**
 * Provides access to the Hasp HL dongle.
 */
public class HaspDongle {

    private final String loginKey = new String(
        "X/21fHdaYXTmQzpPlBo50hZFcvbQQYnwIp3MYuKrHHu9yza9QJYcpBEhip47ZEPSsZDuKOU9HyH9ILw0DMCFZZRdg/SM7mdoNbnQ/ommkJZ2FpjMWXhrwzqnvEoNK4f1N3fBYP7USjdry9Mrs4FlIIae+9o1dD7AhBM0a" +
        "wWD8kkEdDSaOSFXoJlX1XM0TMsofjB/EbqiYP7deUe5zNeh2zxuKSAWfM2CwmjxHGvPyL4Fy/1QLcAEePtQAVtfPZA5AyV/39ZoaRHN11+pOyiLbaVHbLioG4YOHSuyJy1BowseoAhlnBogc1usavzeJlL9oDSCR3gWt+Ew" +
        "CgMazXB8TPVaERGNEHtaSxVbc7WCEr0HXCSYpdf+zqSbAWQ96ZEFUiZe+AV2xrCoXAb0ii1q0DAVYPg9fRQYRqAE6Ig4+EGOfkxzcmMzYvbFCx9ckzDVJuQJheZHxX0KMHeqajuzYNToFc8UwiGaqicRpJ1dhqpZaxGulWjoEd" +
        "BbUO/SJY07FDY49lERJmlXqoU1TU2D6ynFWqlPeKBYDIQ2xAcwOKnxjkn7PE6eXCC2q+9o6i96oq9IbmCmlQqPLoNjaNWQvCn6l39mAgW3nyNpKkW9Yf++7Uhw/fcIzuD8g9NqzU3GGxI09vOEzz1/X/mJpMkqsq9enlt99v" +
        "ScyXs7pXQ2Rw8FWuD6ni2WH76wE2n6m7n+CMqlWL2jPn61/YKrSTa1A4UFHOk5AA==");

    private final int NONE = 0;
    private final int ADDR_SLOT = 2;
    private final int SLOT_SIZE = 4;
    private final int SLOT_ONE = 1;
    private final int BLOCK_SIZE = 4;

    private byte[] readBuffer = new byte[BLOCK_SIZE];

    private int lastError = 0;

    private static HaspDongle instance;
    private static Hasp dongle;

    /** Create a new instance of the class. Normally a singleton. */
    private HaspDongle() {
        // The Hasp handle is static but is only created here, inside the single instance that
        // getInstance builds.
        dongle = new Hasp(-61440L);

        dongle.login(loginKey);

        if (dongle.getLastError() != NONE) {
            System.err.println("Unable to access LM dongle");
        } else {
            System.out.println("LM dongle available");
        }
    }

    /** Provides the shared instance of the class. */
    public static synchronized HaspDongle getInstance() {
        // Synchronized lazy creation means at most one login attempt is made per class loader.
        if (instance == null) {
            instance = new HaspDongle();
        }

        return instance;
    }

    /**
     * Decrements the value stored in the dongle by one unit.
     * 
     * @return <code>true</code> if the new value was written
     */
    public boolean verifyLicense() {
        return checkLevel(1);
    }

    /**
     * Subtracts the specified amount from the value stored in the dongle.
     * 
     * @param a_level the amount to subtract
     * @return <code>true</code> if the new value was written
     */
    public boolean checkLevel(int a_level) {
        // Address of slot one
        int value = readValue(SLOT_ONE * SLOT_SIZE);

        // If the read failed, value is -1 and the written value becomes -1 - a_level.
        return writeValue(SLOT_ONE * SLOT_SIZE, value - a_level);
    }

    /**
     * Provides the License level value
     * 
     * @return the License level value
     */
    public int getLevel() {
        // Slot one starts at byte address 1 * 4 = 4.
        return readValue(SLOT_ONE * SLOT_SIZE);
    }

    /**
     * Writes the lower 4 bytes (bytes 0,1,2,3) of int value to specified
     * location in the Hasp dongle.
     * 
     * @param a_address the start location to which the data must be written.
     * @param a_value the value to be written
     * @return <code>true</code> if no errors are encountered else
     * <code>false</code> is returned.
     */
    private boolean writeValue(int a_address, int a_value) {
        dongle.write(65520, a_address, SLOT_SIZE, toBytes(a_value));

        lastError = dongle.getLastError();

        if (lastError != NONE) {
            System.err.println("Unable to write values to LM dongle");
            return false;
        }

        return true;
    }

    /**
     * Reads 4 bytes (bytes 0,1,2,3) from specified location in the Hasp dongle.
     * 
     * @param a_address the start location from which the data must be read.
     * @return the integer value constructed from the data read from the
     * dongle or <code>-1</code> if an error is encountered
     */
    private int readValue(int a_address) {
        dongle.read(65520, a_address, SLOT_SIZE, readBuffer);

        lastError = dongle.getLastError();

        if (lastError != NONE) {
            System.err.println("Unable to read values from LM dongle");
            // A stored value of -1 cannot be told apart from a read error.
            return -1;
        }

        return fromBytes(readBuffer, 0);
    }

    /**
     * Converts the int to its byte array representation.
     * 
     * @param a_number the integer to be converted
     * @return a byte array containing the byte representation of the integer
     */
    private byte[] toBytes(int a_number) {
        // Counts how many low-order bytes are needed. For example, 300 has 23 leading zeros, so
        // (40 - 23) / 8 = 2 bytes, and the result is [0, 0, 0x01, 0x2C]. Zero still takes one
        // byte.
        int numBytes = (40 - Integer.numberOfLeadingZeros(a_number < 0 ? ~a_number : a_number)) / 8;

        byte[] result = new byte[4];

        for (int i = 0; i < numBytes; i++) {
            // Big-endian order: the least significant byte goes last, matching fromBytes.
            result[3 - i] = (byte) (a_number >>> (i * 8));
        }

        return result;
    }

    /**
     * Returns the int reconstructed from the four bytes at the specified
     * position within the byte array.
     * 
     * @param a_array the byte array containing the data
     * @param a_index the position within the byte array
     * @return the int reconstructed from the data in the byte array
     */
    public static int fromBytes(byte[] a_array, int a_index) {
        int result = 0;

        for (int j = 0; j < 4; j++) {
            // Reads big-endian. Masking with 0xFF stops sign extension of negative bytes.
            result += ((a_array[j + a_index] & 0xFF) << ((3 - j) * 8));
        }

        return result;
    }

    /**
     * Appends the 2 digit hexadecimal representation of the byte to the
     * specified buffer.
     * 
     * @param a_value the byte value
     * @param a_buffer the buffer in which the hex characters are stored
     */
    private void appendHex(byte a_value, StringBuffer a_buffer) {
        final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
            'B', 'C', 'D', 'E', 'F' };

        int highNibble = (a_value & 0xF0) >> 4;
        int lowNibble = a_value & 0x0F;

        a_buffer.append(hexDigits[highNibble]);
        a_buffer.append(hexDigits[lowNibble]);
    }

    /**
     * Returns a string containing the hex representation of the specified byte
     * array.
     * Each byte in the array is separated by a colon.
     * 
     * @param a_array a byte array
     * @return the hex representation of the byte array
     */
    private String toHexString(byte[] a_array) {
        StringBuffer buff = new StringBuffer();

        int length = a_array.length;

        for (int i = 0; i < length; i++) {
            appendHex(a_array[i], buff);

            if (i < length - 1) {
                buff.append(":");
            }
        }

        return buff.toString();
    }

    /**
     * Clone is not allowed for this class
     * 
     * @throws java.lang.CloneNotSupportedException
     */
    @Override
    public Object clone()

        throws CloneNotSupportedException {
        // Blocks clone() so the singleton cannot be copied.
        throw new CloneNotSupportedException();
    }
}
