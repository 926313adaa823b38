package unnamed

import java.util.Observable

/** Holds a value; notifyObservers() hands it to every observer, changed or not. */
class ObservableValue<T> : Observable() {
    private var value: T? = null

    fun set(value: T?) {
        this.value = value
    }

    fun get(): T? = value

    /**
     * setChanged comes first because Observable skips notifying otherwise.
     */
    override fun notifyObservers() {
        setChanged()
        super.notifyObservers(value)
    }
}
