package app.imageloader.size

/** The target's laid-out size in pixels; 0 when not known. */
data class Size(val width: Int, val height: Int)
