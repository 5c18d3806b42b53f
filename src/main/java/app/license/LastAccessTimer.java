/*
 * Stores the wall-clock millisecond time of the last markNow call, with -1 meaning never marked or
 * reset.
 */
package app.license;

public class LastAccessTimer
{
    private long lastTime;
    
    public LastAccessTimer()
    {
        lastTime = -1L;
    }
    
    public long getLastTime()
    {
        return lastTime;
    }
    
    public void markNow()
    {
        lastTime = System.currentTimeMillis();
    }
    
    public void reset()
    {
        lastTime = -1L;
    }
}
