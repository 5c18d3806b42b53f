/*
 * Pairs a label with an integer parsed from text, and is serializable.
 */
package app.license;

import java.io.Serializable;

public class NamedNumber implements Serializable
{
    private final String label;
    private final int number;

    public NamedNumber(String s, String s1)
    {
        label = s;
        int i;
        try
        {
            // Null or non-numeric text becomes 0, so "12" gives 12 but "v2" gives 0.
            i = Integer.parseInt(s1);
        }
        catch(NumberFormatException numberformatexception)
        {
            i = 0;
        }
        number = i;
    }

    public int getNumber()
    {
        return number;
    }

    public String getLabel()
    {
        return label;
    }
}
