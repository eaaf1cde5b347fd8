package co.callavan.xmoney.imports;

/**
 * Why an import can't go ahead; the message finishes the sentence shown to the player.
 * {@code missing} tells "nothing to import" apart from "couldn't read it".
 */
public final class ImportException extends RuntimeException {

    private final boolean missing;

    public ImportException(String message, boolean missing) {
        super(message);
        this.missing = missing;
    }

    /** True when the source has no data; false when its data couldn't be read. */
    public boolean missing() {
        return missing;
    }
}
