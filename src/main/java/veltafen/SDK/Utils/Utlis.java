/*
 * Static helpers for bit and byte handling, TX power conversion, rounding, averaging and writing a
 * stream to a private file. The byte helpers work on single signed bytes or on arrays and return
 * ints or hex text, and toDBM routes through the private decodeTX table.
 */
package veltafen.SDK.Utils;

import android.content.Context;

import veltafen.SDK.Service.VeltafenBeaconService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class Utlis {

    public static int getBit(byte value, int position) {
        // Shifts right and masks the lowest bit, so value 0b0110 at position 2 gives 1; positions
        // 0 to 7 address the byte's bits.
        return (value >> position) & 1;
    }

    public static int toDBM(int TX) {
        return decodeTX(TX);
    }


    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        // A BigDecimal built from a double keeps its exact binary value, so round(2.675, 2) gives
        // 2.67 because 2.675 is stored slightly below it.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static Boolean isBitSet(byte b, int bit) {
        return (b & (1 << bit)) != 0;
    }

    public static String byteArrayToHex(byte[] byteArray, String separator, boolean keepSpaces){
        StringBuilder sb = new StringBuilder(byteArray.length * 2);
        for (byte b : byteArray){
            // The separator goes before each byte and a space after it. For example, {0x0A, 0xFF}
            // with ":" gives ":0A:FF" without spaces or ":0A :FF " with them. Removing spaces also
            // strips any that are in the separator.
            sb.append(separator).append(String.format("%02x ", b & 0xff).toUpperCase());
        }

        if (keepSpaces) {
            return sb.toString();
        } else {
            return sb.toString().replaceAll(" ", "");
        }
    }

    /**
     * Converts an integer to a big-endian byte array
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }

    /**
     * Convert a signed byte to an unsigned int.
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }


    // Maps a TX power level code to dBm; unknown codes are returned unchanged
    private static int decodeTX(int tx){
        switch (tx){
            // For example, code 3 gives -3 dBm, while code 9 falls through and comes back as 9.
            case 1: return 4;

            case 2: return 0;

            case 3: return -3;

            case 4: return -9;

            case 5: return -12;

            case 6: return -15;

            case 7: return -18;

            case 8: return -21;
        }
        return tx;
    }

    public static File writeBytesToFile(Context context, InputStream inputStream, String version) throws IOException {

        try {
            File file;
            File path = context.getDir("firm", Context.MODE_PRIVATE);
            // Every call writes to the same file name and overwrites its previous content.
            file = new File(path, "hex");
            OutputStream os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.close();
            inputStream.close();
            return file;
        } catch (IOException io){
            io.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when an exception was caught, so callers must handle a null file.
        return null;
    }


    public static File downloadFromFTP(Context context,InputStream inputStream, String version, VeltafenBeaconService.OtaInfo otaInfo) throws IOException {
        return null;
    }

    public static int calculateAverage(List <Integer> marks) {
        Integer sum = 0;
        if(!marks.isEmpty()) {
            for (Integer mark : marks) {
                sum += mark;
            }
            // Integer division truncates, so marks 1 and 2 average to 1; an empty list returns 0.
            return sum / marks.size();
        }
        return sum;
    }
}
