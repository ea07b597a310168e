package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the ZBar scanner's BarcodeFormat: the kind of a scanned code.
 */
public class BarcodeFormat {

    private final String name;

    public BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
