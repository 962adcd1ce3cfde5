/*
 * Splits raw chip id bytes into four fixed-length named fields kept as hex strings. It also joins
 * them into the identifier TokenManager uses to tell cards apart. The static name-to-length table
 * fixes both the byte order read by parse and the order fields are printed.
 */
package uz.yt.token.dto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

/**
 * Represents Card Chip ID object
 * Represents identifier of the microchio by which the manufacturer has embedded
 */
public class ChipId {

    /**
     * The insertion order here is the order bytes are consumed. Each field takes 4 bytes, so parse
     * reads the first 16 bytes and ignores any beyond.
     */
    private static Map<String, Integer> FIELD_NAMES_LENGTHS = new LinkedHashMap<>();

    static {
        FIELD_NAMES_LENGTHS.put("Batch Number", 4);
        FIELD_NAMES_LENGTHS.put("Wafer ID", 4);
        FIELD_NAMES_LENGTHS.put("X,Y", 4);
        FIELD_NAMES_LENGTHS.put("Generated Time", 4);
    }

    private Map<String, String> fields = new LinkedHashMap<>();

    private ChipId() {
    }

    /**
     * Parse card chip Id
     */
    public static ChipId parse(byte[] raw) {

        try {
            ChipId result = new ChipId();

            ByteArrayInputStream bio = new ByteArrayInputStream(raw);
            for (String fieldName : FIELD_NAMES_LENGTHS.keySet()) {
                int length = FIELD_NAMES_LENGTHS.get(fieldName);
                byte[] value = new byte[length];
                bio.read(value);
                // Hex.toHexString gives lowercase hex, so bytes 0A 0B 0C 0D are stored as
                // "0a0b0c0d".
                result.fields.put(fieldName, Hex.toHexString(value));
            }

            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates String that uniquely identifies the card
     * Used for tracking tokens
     */
    public String createCardUniqueIdentifier() {
        // For example, fields "0a0b0c0d", "00000001", "00120034" and "11223344" give
        // "0a0b0c0d-00000001-00120034-11223344".
        return fields.get("Batch Number")
            +   "-"
            + fields.get("Wafer ID")
            +   "-"
            + fields.get("X,Y")
            +   "-"
            + fields.get("Generated Time")
        ;
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        dump(new PrintWriter(sw), 0);
        return sw.toString();
    }

    public void dump(PrintWriter pw, int indent) {
        pw.println("Card Chip ID");
        String indentStr = "  ";
        // Fields print in parse order, each prefixed with two spaces.
        for (String key : fields.keySet()) {
            pw.println(indentStr + String.format("%s: %s", key, fields.get(key)));
        }
        pw.println(indentStr + " -> Card Unique Identifier: " + createCardUniqueIdentifier());
    }
}
