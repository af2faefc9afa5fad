package com.privivel.app.ui.screens

// Maps a grid index to the content type of the item at that index
internal fun <T> itemContentTypeSelector(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
