package win.utils;

/**
 * One value of a registry key, as reg query prints it: its type (REG_SZ, REG_DWORD, ...) and data.
 */
public class RegistryValue {

    private final String type;
    private final String data;

    RegistryValue(String type, String data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Text as is, a DWORD as 0x and eight lowercase hex digits (0x0000007d), binary data as
     * two-digit lowercase hex bytes joined by commas (d3,07,05,00).
     */
    public String getStringData() {
        if (type.equals("REG_DWORD")) {
            String hex = Long.toHexString(Long.decode(data).longValue());
            return "0x" + "00000000".substring(hex.length()) + hex;
        }
        if (type.equals("REG_BINARY")) {
            StringBuffer bytes = new StringBuffer();
            for (int i = 0; i + 1 < data.length(); i += 2) {
                bytes.append(i == 0 ? "" : ",").append(data.substring(i, i + 2).toLowerCase());
            }
            return bytes.toString();
        }
        return data;
    }

    /** Binary data as its bytes, a DWORD as its four bytes (low byte first), text as its bytes. */
    public byte[] getByteData() {
        if (type.equals("REG_BINARY")) {
            byte[] bytes = new byte[data.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        if (type.equals("REG_DWORD")) {
            long dword = Long.decode(data).longValue();
            return new byte[] { (byte) dword, (byte) (dword >> 8), (byte) (dword >> 16), (byte) (dword >> 24) };
        }
        return data.getBytes();
    }
}
