/*
 * Controls a store: handles StoreEvents, dispatches UpdateBlocks and exposes a DataCoordinator.
 */
package app.datastore;

import coroutines.Continuation;
import functions.StoreEvent;
import functions.UpdateBlock;

public interface StoreController extends FinishReadingLoader {
    Object handleEvent(StoreEvent storeEvent, Continuation continuation);

    DataCoordinator getCoordinator();

    Object dispatch(UpdateBlock updateBlock, Continuation continuation);
}
