/*
 * Static holder for the Bluetooth LE identifiers, limits and coefficients the app uses, plus
 * helpers for logging and for converting between bytes, hex text and bit flags. Standard 16-bit
 * assigned numbers are expanded into full UUIDs by convertFromInteger at class load, while vendor
 * UUIDs are parsed from text. The hex helpers read input little-endian: GetBinaryFromHex calls
 * GetDecimalFromHex, which first reverses the byte pairs with RepositionHexString. The feature
 * parsers then reverse the padded binary with ReverseString so that character i is bit i.
 */
package com.velnerex.whooshgame;

import androidx.annotation.Keep;

import java.util.UUID;

@Keep
public class BTLEConstants {
    // Whoosh Keys
    public static final String WHOOSH_TRAINER_NAME    = "CYCPLUS";

    // Constants
    public static final float MAX_SPEED_VALUE  = 1000.0f;
    public static final short MAX_RPM_VALUE    = 900;
    public static final short MAX_POWER_VALUE  = 2500;
    public static final short MAX_HEART_RATE_VALUE  = 300;
    public static final short MINIMUM_GRADE = -12;
    public static final short MAXIMUM_GRADE = 25;


    public static final short SHORT_MIN = (short) -32767;
    public static final short SHORT_MAX = (short) 32767;
    public static final int USHORT_MAX = 65535;
    public static final int USHORT_MIN = 0;

    // Conversions
    public static final float WIND_SPEED = 0;
    public static final float COEFF_ROAD_RESISTANCE = 0.004f;
    public static final float COEFF_WIND_RESISTANCE = 0.51f;

    // Debug Defines
    public static final boolean printLogs = false;

    public static final short MAX_USER_NO_RESPONSE_TIME = 55;
    public static final short MAX_RECONNECT_TRY         = 10;


    /****************************************************/
    // FTMS Service
    public static final UUID SERVICE_FITNESS_MACHINE                      = convertFromInteger(0x1826);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_STATUS       = convertFromInteger(0x2ADA);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_FEATURE      = convertFromInteger(0x2ACC);
    public static final UUID CHARACTERISTIC_FITNESS_RESISTANCE_RANGE     = convertFromInteger(0x2AD6);
    public static final UUID CHARACTERISTIC_FITNESS_POWER_RANGE          = convertFromInteger(0x2AD8);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT     = convertFromInteger(0x2AD9);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_INDOOR_BIKE_DATA  = convertFromInteger(0x2AD2);
    
    // POWER Service
    public static final UUID SERVICE_CYCLING_POWER = convertFromInteger(0x1818);
    public static final UUID CHARACTERISTIC_CYCLING_POWER_MEASUREMENT= convertFromInteger(0x2A63);
    public static final UUID CHARACTERISTIC_CYCLING_POWER_FEATURE    = convertFromInteger(0x2A65);
    public static final UUID CHARACTERISTIC_CYCLING_POWER_CONTROL_POINT = convertFromInteger(0x2A66);
    public static final UUID CHARACTERISTIC_SENSOR_LOCATION = convertFromInteger(0x2A5D);
    
    
    public static final UUID SERVICE_CYCLING_SPEED_CADENCE = convertFromInteger(0x1816);
    public static final UUID CHARACTERISTIC_CSC_MEASURMENT = convertFromInteger(0x2A5B);
    public static final UUID CHARACTERISTIC_CSC_FEATURE    = convertFromInteger(0x2A5C);
    public static final UUID CHARACTERISTIC_CSC_CONTROL_POINT = convertFromInteger(0x2A55);
    /**
     * Same UUID as CHARACTERISTIC_SENSOR_LOCATION (0x2A5D), so both names match the same
     * characteristic.
     */
    public static final UUID CHARACTERISTIC_CSC_SENSOR_LOC = convertFromInteger(0x2A5D);
      
    public static final UUID SERVICE_BATTERY = convertFromInteger(0x180F);
    public static final UUID CHARACTERISTIC_BATTERY_LEVEL    = convertFromInteger(0x2A19);
    
    public static final UUID SERVICE_HEART_RATE = convertFromInteger(0x180D);
    public static final UUID CHARACTERISTIC_HEART_RATE_MEASURMENT = convertFromInteger(0x2A37);
    public static final UUID CHARACTERISTIC_HEART_RATE_CONTROL_POINT = convertFromInteger(0x2A39);



    public static final UUID SERVICE_DEVICE_INFORMATION = convertFromInteger(0x180A);
    public static final UUID CHARACTERISTIC_MODEL_NUMBER_STRING = convertFromInteger(0x2A24);
    public static final UUID CHARACTERISTIC_SERIAL_NUMBER_STRING = convertFromInteger(0x2A25);
    public static final UUID CHARACTERISTIC_FIRMWARE_REVISION_STRING = convertFromInteger(0x2A26);
    public static final UUID CHARACTERISTIC_HARDWARE_REVISTION_STRING = convertFromInteger(0x2A27);
    public static final UUID CHARACTERISTIC_SOFTWARE_REVISTION_STRING = convertFromInteger(0x2A28);
    public static final UUID CHARACTERISTIC_MANUFACTURER_NAME_STRING = convertFromInteger(0x2A29);
    public static final UUID CHARACTERISTIC_PNP_ID = convertFromInteger(0x2A50);

    public static final UUID DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG      = convertFromInteger(0x2902);//CLIENT_CHARACTERISTIC_CONFIGURATION

    public static final UUID DESCRIPTOR_CHAR_PRESENTATION_FORMAT      = convertFromInteger(0x2904);
    
    // Specific Ones
    public static final UUID SERVICE_SMART_STEER_BLOCK = UUID.fromString("26D4A3EC-2E24-4364-A1BB-883ADDFD86BC"); 
    /**
     * Differs from SERVICE_SMART_STEER_BLOCK only in the second group of digits; like the other
     * vendor UUIDs here, it is parsed from text because it is not built on the Bluetooth base
     * UUID.
     */
    public static final UUID CHARACTERISITC_JETBLACK_ANGLE = UUID.fromString("26D42A4D-2E24-4364-A1BB-883ADDFD86BC");
    
    public static final UUID SERVICE_ELITE_STERZO_SMART = UUID.fromString("347b0001-7635-408b-8918-8ff3949ce592");
    public static final UUID CHARACTERISTIC_STERZO_ANGLE       = UUID.fromString("347b0030-7635-408b-8918-8ff3949ce592");

    
    public static final UUID TACX_FEC_READ_CHARACTERISTIC = UUID.fromString("6E40FEC2-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TACX_FEC_WRITE_CHARACTERISTIC = UUID.fromString("6E40FEC3-B5A3-F393-E0A9-E50E24DCCA9E");
    
    public static final UUID WAHOO_WRITE_CHARACTERISTIC = UUID.fromString("A026E005-0A7D-4AB3-97FA-F1500F9FEB8B");
    public static final UUID CHARACTERISTIC_STEER_MODE_DATA = UUID.fromString("a026e03c-0a7d-4ab3-97fa-f1500f9feb8b");
    
    // Treadmill
    public static final UUID SERVICE_RUNNING_SPEED_CADENCE = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_RUNNING_ASSAULT       = UUID.fromString("a026ee07-0a7d-4ab3-97fa-f1500f9feb8b");
    /**
     * These full strings use the Bluetooth base UUID, so they equal convertFromInteger(0x2A53) and
     * convertFromInteger(0x2ACD).
     */
    public static final UUID CHARACTERISTIC_RSC_MESAURMENT = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_TREADMILL_DATA = UUID.fromString("00002acd-0000-1000-8000-00805f9b34fb");

    /****************************************************/

    private static UUID convertFromInteger(int i) {
        // Builds the Bluetooth base UUID with the assigned number placed in the top 32 bits; for
        // example, 0x1826 gives MSB 0x0000182600001000, which is
        // 00001826-0000-1000-8000-00805f9b34fb.
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805f9b34fbL;
        // For the non-negative assigned numbers used here, this leaves i unchanged; the shift by
        // 32 places it in the first eight hex digits of the UUID.
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }

    /**
     * Prints unconditionally, unlike Log, which is gated by printLogs; that flag is false, so Log
     * prints nothing.
     */
    public static void FORCELog(String response) {
        System.out.println("JavaLog:: " + response );
    }

    public static void Log(String response) {
        if(printLogs) {
            System.out.println("JavaLog:: " + response );
        }
    }

    public static String PadRight(String s, int n) {
        // Left-justifies s in a field of n characters by appending spaces; longer strings are
        // returned whole, and a null s becomes "null".
        return String.format("%-" + n + "s", s);
    }

    public static String TrimString(String string, int maxLength) {
        // Padding first keeps the substring below from running past the end: "AB" with 4 becomes
        // "AB  ", and "ABCDEF" with 4 becomes "ABCD".
        String result = PadRight(string, maxLength); // this method should pad the end if the string is not big enough.

        result = result.substring(0, maxLength);

        return result;
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String BytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops negative bytes from sign-extending, so -1 becomes "FF". The
            // high nibble is written first, so {0x0A, 0xFF} gives "0AFF", and an empty array gives
            // "".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static  String RepositionHexString(String hex)
    {
        int size = hex.length();

        String result = "";

        // Walks the byte pairs from the end, reversing byte order while keeping each pair's digits
        // in place: "1A2B3C" becomes "3C2B1A". An odd length makes the last substring start at -1
        // and throw.
        while( size > 0 )
        {
            size -= 2;
            String byte_str = hex.substring(size, size + 2);

            result += byte_str;
        }

        return result;
    }

    public static byte GetBytes(int value, boolean first_byte)
    {
        if(first_byte)
        {
            // Returns bits 8-15 when first_byte is true and bits 0-7 otherwise, so 0x1234 gives
            // 0x12 or 0x34; any higher bits are discarded.
            value = (value & 0xFF00) >> 8;
        }
        else
        {
            value = (value & 0xFF);
        }

        return (byte)value;
    }

    public static byte CalculateXORCheckSum(byte[] data, int size)
    {
        byte checksum = 0x00;

        // XORs only the first size bytes, so size must not exceed data.length. A size of 0 returns
        // 0, and {0x01, 0x02, 0x04} gives 0x07.
        for(int i = 0; i < size; i ++)
        {
            checksum ^= data[i];
        }

        return checksum;
    }

    public static String GetBinaryFromHex(String hex, int padding)
    {
        // The input is read little-endian and cast to int: "0300" becomes 3, which is "11", then
        // zero-padded to "0000000000000011" for padding 16. A value with bit 31 set, such as
        // "FFFFFFFF", turns negative and yields the 32-bit two's-complement string, which holds
        // the same bits.
        String binary = Integer.toBinaryString((int)GetDecimalFromHex(hex));

        // The spaces added by the right-justified width become leading zeros; a binary string
        // longer than padding is not cut.
        return String.format("%" + padding + "s", binary).replaceAll(" ", "0");
    }

    public static long GetDecimalFromHex(String hex)
    {
        String valid = RepositionHexString(hex); // String is read from left to right ( 0 - F )

        long sum = 0;

        int length = valid.length();
        // Accumulates the digits most significant first, ignoring case: "3412" is reordered to
        // "1234" and summed to 4660. Any other character adds nothing but still takes up a digit
        // position.
        for(int index = 0; index < length; ++index)
        {
            if(valid.charAt(index) >= '0' && valid.charAt(index) <= '9')
            {
                sum += (valid.charAt(index) - '0') * Math.pow(16.0, valid.length() - index - 1);
            }
            else if(valid.charAt(index) >= 'A' && valid.charAt(index) <= 'F')
            {
                sum += (valid.charAt(index) - 'A' + 10) * Math.pow(16.0, valid.length() - index - 1);
            }
            else if(valid.charAt(index) >= 'a' && valid.charAt(index) <= 'f')
            {
                sum += (valid.charAt(index) - 'a' + 10) * Math.pow(16.0, valid.length() - index - 1);
            }
        }

        return sum;
    }

    public static String ValidateString(String s)
    {
        // Empty input becomes a single space, so a non-empty string is always returned.
        if(s.isEmpty())
        {
            s = " ";
        }

        return s;
    }

    public static String ReverseString(String s)
    {
        int size = s.length();

        String result = "";

        // Reverses the string one character at a time, so "0011" becomes "1100"; the feature
        // parsers use it so that index i of a binary string is bit i.
        while( size > 0 )
        {
            size -= 1;
            String byte_str = s.substring(size, size + 1);

            result += byte_str;
        }

        return result;
    }

    public static String GetBoolString(boolean b)
    {
        if(b)
        {
            // The trailing space makes both results five characters wide.
            return "True ";
        }
        else
        {
            return "False";
        }
    }

    public static float ClampFloat(float v, float min, float max)
    {
        // The minimum is applied before the maximum, so if min exceeds max the result is max; NaN
        // fails both tests and is returned unchanged.
        if(v <= min)
        {
           v = min;
        }

        if(v >= max)
        {
            v = max;
        }

        return v;
    }
}
