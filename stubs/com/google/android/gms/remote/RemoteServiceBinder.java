// Stand-in for the remote (Play services) binder that the app's service proxy calls: it checks the
// interface token and keeps what it received.
package com.google.android.gms.remote;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

public class RemoteServiceBinder extends Binder {
    private final String descriptor;
    private final Parcelable.Creator<?> creator;
    public int code;
    public int flags;
    public Object request;

    public RemoteServiceBinder(String descriptor, Parcelable.Creator<?> creator) {
        this.descriptor = descriptor;
        this.creator = creator;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(descriptor);
        this.code = code;
        this.flags = flags;
        request = data.readInt() != 0 ? creator.createFromParcel(data) : null;
        return true;
    }
}
