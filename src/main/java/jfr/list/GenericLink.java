/*
 * Node of an intrusive doubly linked list: each link keeps its neighbours and its owning
 * GenericList. Every insert method first detaches the link, then splices it in and updates the
 * owner's head, tail and element count.
 */
package jfr.list;

/**
A generic chain must be derived from this class, whereas chain holder
must be derived from GenericList.

@see jfr.list.GenericList
*/
public abstract class GenericLink {
  /**
   * other_link must already belong to a list, since its header is used for the tail and count
   * updates.
   */
  public void insertAfter(GenericLink other_link) {
    remove();
    this.header=other_link.header;
    this.succ=other_link.succ;
    other_link.succ=this;
    this.pred=other_link;
    if(succ==null) header.tail=this;
    else succ.pred=this;
    header.element_count++;
  }

  public void insertBefore(GenericLink other_link) {
    remove();
    this.header=other_link.header;
    this.succ=other_link;
    this.pred=other_link.pred;
    other_link.pred=this;
    if(pred==null) header.head=this;
    else pred.succ=this;
    header.element_count++;
  }

  /**
   * Resetting header to null makes a second remove, or the remove at the start of each insert, do
   * nothing.
   */
  public void remove() {
    if(header!=null) {
      header.element_count--;
      if(header.head==this) header.head=succ;
      if(header.tail==this) header.tail=pred;
      if(pred!=null) pred.succ=succ;
      if(succ!=null) succ.pred=pred;
      header=null;
      pred=null;
      succ=null;
    }
  }

  public void insertFirst(GenericList new_header) {
    remove();
    this.header=new_header;
    this.succ=header.head;
    header.head=this;
    if(succ!=null) succ.pred=this;
    else header.tail=this;
    header.element_count++;
  }

  public void insertLast(GenericList new_header) {
    remove();
    this.header=new_header;
    this.pred=header.tail;
    header.tail=this;
    if(pred!=null) pred.succ=this;
    else header.head=this;
    header.element_count++;
  }

  public GenericLink getNext() { return succ; }
  public GenericLink getPrevious() { return pred; }
  public GenericList getHeader() { return header; }

  private GenericLink succ=null;
  private GenericLink pred=null;
  private GenericList header=null;
}
