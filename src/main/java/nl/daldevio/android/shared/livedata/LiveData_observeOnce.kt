package nl.daldevio.android.shared.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Pass-through for [LiveData.observe] that only triggers the received [Observer]
 * once, and removes it afterwards.
 * This way you can use [LiveData] without having to manually remove it form the
 * [LifecycleOwner]'s observers.
 */
fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
    // The wrapper, not the caller's observer, is registered, so removeObserver(this) in onChanged
    // detaches exactly this registration.
    observe(lifecycleOwner,
        object : Observer<T> {
            override fun onChanged(data: T) {
                observer.onChanged(data)
                // Removing after delivery means the observer runs once even if the value was
                // already set when observing began.
                removeObserver(this)
            }
        })
}
