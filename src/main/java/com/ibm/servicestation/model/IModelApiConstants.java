package com.ibm.servicestation.model;

/**
 * Marker for classes that work with the model API. It defines no constants yet; it is kept so
 * that constants shared by those classes have a single home.
 */
public interface IModelApiConstants {
}
