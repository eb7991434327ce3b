/*
 * Holds one value with next and previous links. The setters do not update the opposite link, so
 * callers must keep both directions consistent.
 */
package zaldenix.android.app.appsboxcore.bean;

public class LinkedClass<T> {
	private T obj;
	private LinkedClass<T> next;
	private LinkedClass<T> prev;
	public T getObj() {
		return obj;
	}
	public void setObj(T obj) {
		this.obj = obj;
	}
	public LinkedClass<T> getNext() {
		return next;
	}
	public void setNext(LinkedClass<T> next) {
		this.next = next;
	}
	public LinkedClass<T> getPrev() {
		return prev;
	}
	public void setPrev(LinkedClass<T> prev) {
		this.prev = prev;
	}
	
}
