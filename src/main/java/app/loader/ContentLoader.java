/*
 * Turns the sink-based populate into a load that returns a value: subclasses fill a ResultHolder
 * passed as the sink, and load returns its result field.
 */
package app.loader;

import app.setup.setupFullscreen.ResultHolder;

import app.content.ContentSource;

import app.result.ResultData;

import app.sink.ContentSink;

public abstract class ContentLoader extends ContentSource
{
    public ContentLoader()
    {
    }

    public abstract void populate(ContentSink sink);

    public final ResultData load()
    {
        ResultHolder resultholder = new ResultHolder();
        populate(resultholder);
        // populate must have stored the result before it returns, since the holder is read right
        // afterward.
        return resultholder.result;
    }
}
