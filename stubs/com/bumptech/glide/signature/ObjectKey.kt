// Stand-in for Glide's ObjectKey: a cache signature wrapping any value.
package com.bumptech.glide.signature

data class ObjectKey(val key: Any)
