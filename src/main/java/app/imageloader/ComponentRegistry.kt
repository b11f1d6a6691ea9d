/*
 * Holds the interceptor, mapper, fetcher and decoder lists of a registry as read-only lists.
 * Changes go through Builder: it copies a registry's lists into mutable ones, and build() copies
 * them back, so a built registry never sees later builder edits.
 */
package app.imageloader

import app.imageloader.decode.Decoder
import app.imageloader.fetch.Fetcher
import app.imageloader.intercept.Interceptor
import app.imageloader.map.Mapper

internal class ComponentRegistry private constructor(
    val interceptors: List<Interceptor>,
    val mappers: List<Pair<Mapper<*, *>, Class<*>>>,
    val fetchers: List<Pair<Fetcher<*>, Class<*>>>,
    val decoders: List<Decoder>
) {

    constructor() : this(emptyList(), emptyList(), emptyList(), emptyList())

    class Builder(registry: ComponentRegistry) {
        val interceptors = registry.interceptors.toMutableList()
        val mappers = registry.mappers.toMutableList()
        val fetchers = registry.fetchers.toMutableList()
        val decoders = registry.decoders.toMutableList()

        // Pairs the mapper with its input class, so the stored Class always matches the mapper's
        // input type T.
        fun <T> addMapper(mapper: Mapper<T, *>, type: Class<T>): Builder = apply {
            mappers.add(mapper to type)
        }

        fun <T> addFetcher(fetcher: Fetcher<T>, type: Class<T>): Builder = apply {
            fetchers.add(fetcher to type)
        }

        fun build(): ComponentRegistry = ComponentRegistry(interceptors.toList(), mappers.toList(), fetchers.toList(), decoders.toList())
    }
}
