/*
 * Reads optional fields from loosely shaped JSON objects. Each extension tries its keys in order
 * and returns the first value that converts to the wanted type. Missing keys, JSON nulls and
 * mismatched shapes give null or an empty list instead of throwing.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Tolerant extraction of optional JSON fields: the first key yielding a value wins. */
internal fun JsonObject.string(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { k -> this[k]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() } }

/**
 * A number sent as a quoted string such as "42" still parses to 42, because the primitive's
 * content is parsed whatever its quoting.
 */
internal fun JsonObject.long(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { k -> this[k]?.let { runCatching { it.jsonPrimitive.longOrNull }.getOrNull() } }

internal fun JsonObject.int(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { k -> this[k]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() } }

internal fun JsonObject.float(vararg keys: String): Float? =
    keys.firstNotNullOfOrNull { k -> this[k]?.let { runCatching { it.jsonPrimitive.floatOrNull }.getOrNull() } }

internal fun JsonObject.bool(vararg keys: String): Boolean? =
    keys.firstNotNullOfOrNull { k -> this[k]?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() } }

/**
 * A key holding an array or primitive fails the cast and the next key is tried.
 */
internal fun JsonObject.obj(vararg keys: String): JsonObject? =
    keys.firstNotNullOfOrNull { k -> this[k]?.let { runCatching { it.jsonObject }.getOrNull() } }

/**
 * An empty array is a found value and ends the search, so later keys are not consulted.
 */
internal fun JsonObject.objects(vararg keys: String): List<JsonObject> =
    keys.firstNotNullOfOrNull { k ->
        this[k]?.let {
            // Elements that are not objects are silently dropped rather than failing the whole
            // list.
            runCatching { it.jsonArray.mapNotNull { e -> runCatching { e.jsonObject }.getOrNull() } }.getOrNull()
        }
    } ?: emptyList()

internal fun JsonObject.strings(vararg keys: String): List<String> =
    keys.firstNotNullOfOrNull { k ->
        this[k]?.let {
            // A nested object or array element throws here, failing this key entirely so the next
            // key is tried; null elements are skipped.
            runCatching { it.jsonArray.mapNotNull { e -> e.jsonPrimitive.contentOrNull } }.getOrNull()
        }
    } ?: emptyList()
