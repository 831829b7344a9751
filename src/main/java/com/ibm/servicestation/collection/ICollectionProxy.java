package com.ibm.servicestation.collection;

/**
 * Handle on the collection side of an inventory export: the model API hands the exported
 * objects to it. It declares no methods yet.
 */
public interface ICollectionProxy {
}
