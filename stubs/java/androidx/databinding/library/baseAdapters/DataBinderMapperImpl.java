// Stand-in for androidx.databinding.library.baseAdapters.DataBinderMapperImpl (androidx databinding-adapters,
// not served by Maven Central): the mapper of the base adapters library, which has no layouts of its own.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/**
 * Mapper of the databinding base-adapters library: no layouts, no dependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
