package jfr.list;

/**
<p>Defines doubly linked list to be inherited by any holder class.

<p>This class is not synchronized, e.g.
it does not support concurrent background threads
that are modifying the data simultaneously.

@see jfr.list.GenericLink
*/
public class GenericList {
  public GenericLink getFirst() { return head; }
  public GenericLink getLast() { return tail; }
  public long getNumberOfElements() { return element_count; }

  /**
   * Changed only through GenericLink methods. Both head and tail are null when the list is empty.
   */
  GenericLink head=null;
  GenericLink tail=null;
  /**
   * Incremented on every insert and decremented on every remove of a linked element.
   */
  long element_count=0;
}
