package com.privivel.app.ui.screens

// Content type used for grid items when none is given
internal val defaultItemContentType: (Any?) -> Any? = { null }
