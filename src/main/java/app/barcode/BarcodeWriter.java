package app.barcode;

/**
 * Common base of the tables that the one-dimensional writers share (BarcodeCharacters,
 * UpcEanPatterns); it holds nothing of its own.
 */
public abstract class BarcodeWriter {
}
