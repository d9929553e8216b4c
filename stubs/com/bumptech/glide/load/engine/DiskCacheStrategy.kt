// Stand-in for Glide's DiskCacheStrategy: the one value the app names.
package com.bumptech.glide.load.engine

enum class DiskCacheStrategy { NONE }
