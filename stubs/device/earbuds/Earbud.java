package earbuds;

/**
 * Stand-in for a device: one earbud ("EWL" left, "EWR" right) or the charging box ("EWB"), as
 * the app meets it over Robolectric's Bluetooth shadows. Not the real firmware: it holds the
 * state that its radio ({@link Radio}) advertises and its upgrade link takes in.
 */
public class Earbud {
    /** "EWL", "EWR" or "EWB". */
    public final String name;
    /** Classic (BR/EDR) address, "AA:BB:CC:DD:EE:01". */
    public final String classicAddress;
    /** LE address it advertises from. */
    public final String bleAddress;
    public int pairCode;
    public int battery = 80;
    public boolean charging;
    public int version;
    public int rssi = -50;
    /** Version reported once an image has been taken whole. */
    public int newVersion = 1196;
    /** Keeps reporting the old version even after an upgrade. */
    public boolean keepsOldVersion;
    /** 0 none, else the mode of the upgrade request it answered (1 SPP, 2/4/5 BLE). */
    public int upgradeMode;
    /** Answers an upgrade request over SPP (mode 1). */
    public boolean sppCapable = true;
    /** The last image taken whole and checked. */
    public byte[] image;

    public Earbud(String name, String classicAddress, String bleAddress, int pairCode, int version) {
        this.name = name;
        this.classicAddress = classicAddress;
        this.bleAddress = bleAddress;
        this.pairCode = pairCode;
        this.version = version;
    }

    /**
     * A left and a right earbud of pair code 7 and their box, all at the given version.
     */
    public static Earbud[] set(int version) {
        return new Earbud[]{
                new Earbud("EWL", "A0:B1:C2:D3:E4:01", "5A:B1:C2:D3:E4:01", 7, version),
                new Earbud("EWR", "A0:B1:C2:D3:E4:02", "5A:B1:C2:D3:E4:02", 7, version),
                new Earbud("EWB", "A0:B1:C2:D3:E4:03", "5A:B1:C2:D3:E4:03", 7, version)};
    }

    public boolean isRight() {
        return "EWR".equals(name);
    }

    /** The version it reports now. */
    public int reportedVersion() {
        return image != null && !keepsOldVersion ? newVersion : version;
    }

    // Upgrade link (EarbudLink) behaviour, for failure tests.
    /** Answers the image check with a refusal. */
    public boolean refusesImage;
    /** Never answers the upgrade protocol. */
    public boolean neverAcks;
    /** Drops the packet of this index once, so the app must send it again; -1 none. */
    public int dropsPacket = -1;
}
