/*
 * Supplies a two-string function that ignores both arguments and always returns null.
 */
package com.gardaza.app.lens

/**
 * The return type Nothing? allows null as its only value.
 */
internal val ModuleLensNoOp: (String, String) -> Nothing? = { _, _ -> null }
