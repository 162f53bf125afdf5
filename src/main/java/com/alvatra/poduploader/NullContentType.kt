/*
 * Content-type function that returns null for any item it is given.
 */
package com.alvatra.poduploader

object NullContentType : (Any?) -> Void? {
  override fun invoke(item: Any?): Void? {
    return null
  }
}
