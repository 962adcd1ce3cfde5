/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices, on no registry): a Java Card CAP file (a zip whose
 * entries <package path>/javacard/<Name>.cap are the components) and the load file made of its components.
 */
package net.sourceforge.gpj.cardservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CapFile {

    private static final String[] LOAD_ORDER = {"Header", "Directory", "Import", "Applet", "Class", "Method",
            "StaticField", "Export", "ConstantPool", "RefLocation"};

    private final Map<String, byte[]> components = new HashMap<>();
    private final AID packageAID;
    private final List<AID> appletAIDs = new ArrayList<>();

    public CapFile(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String[] path = entry.getName().split("/");
            if (path.length > 2 && path[path.length - 2].equals("javacard") && path[path.length - 1].endsWith(".cap")) {
                components.put(path[path.length - 1].replace(".cap", ""), zip.readAllBytes());
            }
        }
        byte[] header = components.get("Header");
        if (header == null) {
            throw new IOException("no Header component in the CAP file");
        }
        packageAID = new AID(Arrays.copyOfRange(header, 13, 13 + header[12]));
        byte[] applet = components.get("Applet");
        for (int i = 4, n = 0; applet != null && n < applet[3]; n++, i += applet[i] + 3) {
            appletAIDs.add(new AID(Arrays.copyOfRange(applet, i + 1, i + 1 + applet[i])));
        }
    }

    public AID getPackageAID() {
        return packageAID;
    }

    public List<AID> getAppletAIDs() {
        return appletAIDs;
    }

    /** The load file: tag C4, its BER length, then the components in load order. */
    byte[] getLoadFile() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String name : LOAD_ORDER) {
            if (components.containsKey(name)) {
                body.writeBytes(components.get(name));
            }
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC4);
        if (len > 0xFF) {
            out.write(0x82);
            out.write(len >> 8);
        } else if (len > 0x7F) {
            out.write(0x81);
        }
        out.write(len);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
