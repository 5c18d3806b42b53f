package app.barcode;

/**
 * Writes a barcode in Codabar format.
 */
public class CodabarWriter extends OneDimensionalWriter
  {
  public CodabarWriter()
    {
    super(20);
    }
  
  @Override public byte[] encodeContents(String contents)
    {
    // Empty contents throw StringIndexOutOfBoundsException from charAt(0) below. A single
    // character always fails, because no character passes both the start and end checks.
    final int characterCount = contents.length();
    
    // The first and last characters are upper-cased before checking, so lower-case start and stop
    // letters are accepted.
    if (!BarcodeCharacters.contains(new char[]{'A', 'B', 'C', 'D'}, Character.toUpperCase(contents.charAt(0))))
      {
      throw new IllegalArgumentException("Codabar should start with one of the following: 'A', 'B', 'C' or 'D'");
      }
    
    if (!BarcodeCharacters.contains(new char[]{'T', 'N', '*', 'E'}, Character.toUpperCase(contents.charAt(characterCount - 1))))
      {
      throw new IllegalArgumentException("Codabar should end with one of the following: 'T', 'N', '*' or 'E'");
      }
    
    final char[] midChars = {'/', ':', '+', '.'};
    // This starts at 20 to account for the first and last characters, which the loop below skips.
    int resultLength = 20;
    
    // Validate the characters between the first and the last one and add up their widths:
    // 9 for digits, '-' and '$', 10 for the other mid characters.
    {
    int lastCharacterIndex = characterCount - 1;
    for (int index = 1; index < lastCharacterIndex; index++)
      {
      if (Character.isDigit(contents.charAt(index)) ||
      (contents.charAt(index) == '-') ||
      (contents.charAt(index) == '$'))
        {
        resultLength += 9;
        }
      else if (BarcodeCharacters.contains(midChars, contents.charAt(index)))
        {
        resultLength += 10;
        }
      else
        {
        throw new IllegalArgumentException("Cannot encode : '" + contents.charAt(index) + "'");
        }
      }
    }
    
    // One narrow gap follows every character except the last one.
    final byte[] result = new byte[resultLength + (contents.length() - 1)];
    
    int position = 0;
    
    for (int index = 0; index < contents.length(); index++)
      {
      char upperCaseContent = Character.toUpperCase(contents.charAt(index));
      
      // The stop characters '*' and 'E' are encoded like 'C' and 'D'.
      if (index == contents.length() - 1)
        {
        if (upperCaseContent == '*')
          {
          upperCaseContent = 'C';
          }
        else if (upperCaseContent == 'E')
          {
          upperCaseContent = 'D';
          }
        }
      
      int code = 0;
      // The index i links alphabet to characterWidths. A character that is not found leaves code
      // at 0.
      for (int i = 0; i < BarcodeCharacters.alphabet.length; i++)
        {
        // Found any occurrence in array
        // Returns the position in array.
        if (upperCaseContent == BarcodeCharacters.alphabet[i])
          {
          code = BarcodeCharacters.characterWidths[i];
          break;
          }
        }
      
      boolean color = true;
      int bit = 0;
      int count = 0;
      // Each pass writes one module, and the loop runs until seven elements are complete. count ==
      // 1 ends a wide element after its second module.
      while (bit < 7)
        {
        result[position] = (byte) (color ? 1 : 0);
        position += 1;
        // Bits are read from the most significant (0x40) to the least significant (0x01).
        // A zero bit gives a narrow element, a one bit a wide element of two modules;
        // the color switches after each finished element.
        if (((code >> (6 - bit)) & 1) == 0 || count == 1)
          {
          color = !color;
          bit++;
          count = 0;
          }
        else
          {
          count++;
          }
        }
      if (index < contents.length() - 1)
        {
        result[position] = 0;
        position += 1;
        }
      }
    
    return result;
    }
  }
