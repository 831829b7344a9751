package com.ibm.servicestation.utils;

/**
 * Loads an object on demand and keeps it for a while: {@link #getObject()} loads it again only
 * when the last load is older than the cache time.
 *
 * @param <T> the type of the object
 */
public abstract class ObjectLoader<T> {

	private final Duration cacheTime;
	private T object;
	private long loadedAt;
	private boolean loaded;

	/**
	 * @param cacheTime how long a loaded object is reused
	 */
	public ObjectLoader(Duration cacheTime) {
		this.cacheTime = cacheTime;
	}

	/**
	 * @return the cached object, loaded again if it is older than the cache time
	 * @throws IllegalStateException if loading fails (the cause is the load's exception)
	 */
	public synchronized T getObject() {
		long now = System.currentTimeMillis();
		// The loaded flag, not a null test, marks a load, so a null result is cached too. A cache
		// time of 0 loads on every call.
		if (!loaded || now - loadedAt >= cacheTime.getTime()) {
			try {
				object = load();
			} catch (RuntimeException e) {
				// On any failure the previous object and time stay as they were, so the next call
				// tries again.
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException("Cannot load object: " + e, e); //$NON-NLS-1$
			}
			// The time taken before the load, so the load's own duration counts toward the cache
			// time.
			loadedAt = now;
			loaded = true;
		}
		return object;
	}

	/**
	 * Loads the object.
	 *
	 * @return the object
	 * @throws Exception if it cannot be loaded
	 */
	protected abstract T load() throws Exception;
}
