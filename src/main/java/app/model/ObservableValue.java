/*
 * Pushes values to registered ResultCallback observers: dispatch hands a value to notifyObservers,
 * which calls each observer once, in registration order, on the caller's thread. addObserver skips
 * callbacks that are already registered. The owner is only stored and returned here; ValueList.add
 * sets it.
 */
package app.model;

import java.util.LinkedList;
import java.util.List;

public class ObservableValue {
    private List<ResultCallback> observers = new LinkedList<>();
    private Object owner = null;

    /**
     * Always throws, so an ObservableValue cannot be copied through clone.
     */
    @Override
    public Object clone() throws  CloneNotSupportedException{
        throw new CloneNotSupportedException("not Supported");
    }

    /**
     * Diese Methode ruft alle Listener auf.<br>Auslöser ist das Feuern des Events
     * @param object value passed to every listener.
     */
    protected void notifyObservers(final Object object) {
        for (ResultCallback callback : this.observers) {
            callback.onResult(object);
        }
    }

    public Object getOwner() {
        return owner;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public void dispatch(Object value){
        this.notifyObservers(value);
    }

    public void addObserver(ResultCallback callback){
        if (!observers.contains(callback)) observers.add(callback);
    }
}
