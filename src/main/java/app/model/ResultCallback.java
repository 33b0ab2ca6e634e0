package app.model;

/**
 * Callback that receives the result of a task, a dialog or a changed value.
 *
 * One method for every use; implementers that named it differently (onValueChanged, onDataChanged, onUpdate,
 * onSelectionChanged, onObjectChanged, IResultCallback, Observer …) override {@link #onResult(Object)}.
 */
public interface ResultCallback {

    /**
     * Called with the result.
     * @param result the result value (a list, a record, a Boolean, an exception …); may be null
     */
    void onResult(Object result);
}
