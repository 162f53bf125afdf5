package com.alvatra.poduploader

public class IndexedItemKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>
) : Function1<Int, Any> {
  /**
   * Maps a list index to key(items[index]); an index outside items throws
   * IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any {
    return key.invoke(items.get(index))
  }
}
