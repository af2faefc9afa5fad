package com.privivel.app.ui.screens

// Maps a grid index to the key of the item at that index
internal fun <T> itemKeySelector(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }
