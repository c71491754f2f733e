package com.lorranix.android.xml;

import org.simpleframework.xml.Root;

/**
 * A sort order for search results.
 */
@Root(name = "sortOption", strict = false)
public class SortOption {
}
