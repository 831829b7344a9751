package com.ibm.servicestation.update;

/**
 * Constants of the update service; implemented as a marker by its user interface classes.
 */
public interface IUpdateConstants {
}
