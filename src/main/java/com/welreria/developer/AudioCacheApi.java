package com.welreria.developer;

/**
 * A session with the cache service. The screens only hold a field of this type and clear it when the
 * service goes away.
 */
public interface AudioCacheApi {
}
