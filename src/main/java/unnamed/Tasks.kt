/*
 * Holds the small types a remote call and its completion pass through. ServiceClient reaches the
 * remote binder and interface token through ServiceProxy. ServiceRequest crosses the binder as a
 * single Bundle, and ParcelHelper writes a presence marker before any parcelable body. TaskSource
 * and TaskWrapper form a pair: setResult stores a value and then marks the wrapped task done.
 * TokenCallback passes failures on to the caller's TokenListener.
 */
package unnamed

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/** A call to a remote service that completes a task. */
interface RemoteTask {
    fun accept(object1: Any?, object2: Any?)
}

/** A client bound to a remote service and holding that service's proxy. */
class ServiceClient(val proxy: ServiceProxy)

/** The remote service's binder and the interface token it checks. */
class ServiceProxy(val remote: IBinder, val descriptor: String)

/** The request sent to the remote service. */
class ServiceRequest(@JvmField val data: Bundle?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeBundle(data)
    }

    /**
     * Returning 0 declares that the parcel contains no special objects such as file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServiceRequest> {
            // This class's loader is passed so that Parcelable values inside the bundle can be
            // resolved when it is read back.
            override fun createFromParcel(source: Parcel) = ServiceRequest(source.readBundle(ServiceRequest::class.java.classLoader))
            override fun newArray(size: Int) = arrayOfNulls<ServiceRequest>(size)
        }
    }
}

object ParcelHelper {
    /** Writes 1 and then [p], or only 0 when [p] is null. */
    fun writeParcelable(parcel: Parcel, p: Parcelable?) {
        if (p == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Flags 0 means the body is written as an argument, not as a return value.
            p.writeToParcel(parcel, 0)
        }
    }
}

/** The completing side of [task]: [setResult] completes the task with that value. */
class TaskSource {
    val task = TaskWrapper(this)

    fun setResult(result: Any?) {
        // The result is written before the volatile isDone write, so any thread that reads isDone
        // as true also sees this result.
        task.result = result
        task.markDone()
    }
}

/** A task that is done once [markDone] runs; [result] is the value its source set. */
class TaskWrapper(val source: TaskSource) {
    @Volatile
    var isDone = false
        /**
         * With a private setter, only markDone can change the flag, and nothing sets it back to
         * false.
         */
        private set
    var result: Any? = null
        /**
         * Code anywhere in the module may set this, as TaskSource.setResult does, before the task
         * is marked done.
         */
        internal set

    fun markDone() {
        isDone = true
    }
}

interface SuccessListener {
    fun onSuccess(result: Any?)
}

interface FailureListener {
    fun handleException(exception: Exception)
}

/** A token request and the callback its answer goes to. */
class TokenRequest(val callback: TokenCallback)

/**
 * This only relays errors; a token reaches the listener's onToken by another path.
 */
class TokenCallback(val listener: TokenListener) {
    fun onError(e: Exception) {
        listener.onError(e)
    }
}

/** Handed in by the caller: receives the token or the failure. */
interface TokenListener {
    fun onToken(token: String)
    fun onError(e: Exception)
}
