/*
 * Base for digit barcode writers; its side margin is twice the start guard run count, 3 << 1 = 6
 * modules.
 */
package app.barcode;

public abstract class DigitCodeWriter extends OneDimensionalWriter {
   protected DigitCodeWriter() {
      super(UpcEanPatterns.startGuard.length << 1);
   }
}
