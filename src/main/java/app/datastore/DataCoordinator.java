/*
 * Declares operations to clear, read, update and write stored data, each taking a Continuation and
 * returning Object, plus a DataFlow of the data.
 */
package app.datastore;

import coroutines.Continuation;
import functions.Callback;
import functions.UpdateBlock;
import flow.DataFlow;

public interface DataCoordinator {
    Object clearData(Continuation continuation);

    Object readData(Continuation continuation);

    Object updateData(UpdateBlock updateBlock, Continuation continuation);

    Object writeData(Callback callback, Continuation continuation);

    DataFlow getDataFlow();
}
