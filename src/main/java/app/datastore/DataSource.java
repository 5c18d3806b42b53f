/*
 * Exposes data as a DataFlow and applies an UpdateBlock to it through updateData.
 */
package app.datastore;

import coroutines.Continuation;
import functions.UpdateBlock;
import flow.DataFlow;

public interface DataSource {
    Object updateData(UpdateBlock updateBlock, Continuation continuation);

    DataFlow getData();
}
