/*
 * Holds a key and an IV as byte arrays; the setters and getters store and return the same array
 * references.
 */
package app.license;

class CryptoParams
{
    private byte key[];
    private byte iv[];
    
    public byte[] getIv()
    {
        return iv;
    }
    
    public byte[] getKey()
    {
        return key;
    }
    
    public void setIv(byte[] bt)
    {
        iv = bt;
    }
    
    public void setKey(byte[] bt)
    {
        key = bt;
    }
}
