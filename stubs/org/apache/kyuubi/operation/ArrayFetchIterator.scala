// Stand-in for Apache Kyuubi's org.apache.kyuubi.operation.ArrayFetchIterator: an operation's result
// rows, fetched in order.
package org.apache.kyuubi.operation

class ArrayFetchIterator[A](src: Array[A]) extends Iterator[A] {
  private var position = 0

  override def hasNext: Boolean = position < src.length

  override def next(): A = {
    position += 1
    src(position - 1)
  }
}
