/*
 * Carries the progress counts and error details of an async save-file job from the controller to
 * its listener, and can be written to a Parcel. Only strMsg, count and current are written and
 * read, in that order, so throwable is lost in a parcel round trip. Handler delivery within the
 * process passes the same object and keeps throwable.
 */
package com.jaldara.libs.controller.listeners;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 异步操作中携带的参数
 *
 *
 */
public class AsyncBeanInfo implements Parcelable {

    /***
     * 异步操作出现错误的描述
     */
    public String strMsg;

    /***
     * 异步操作出现错误的异常
     */
    public Throwable throwable;

    /**
     * Total units of the job, taken from the count argument of the progress callbacks.
     */
    public long count;

    /**
     * Units done so far, taken from tempCount. It equals count on the final report.
     */
    public long current;

    @Override
    public String toString() {
        return "strMsg:" + strMsg + ",count:" + count + ",current:" + current;
    }

    public static final Parcelable.Creator<AsyncBeanInfo> CREATOR = new Parcelable.Creator<AsyncBeanInfo>() {
        // Reads the fields in exactly the order writeToParcel writes them; any change to one order
        // must be made in the other.
        public AsyncBeanInfo createFromParcel(Parcel source) {
            AsyncBeanInfo inf = new AsyncBeanInfo();
            inf.strMsg = source.readString();
            inf.count = source.readLong();
            inf.current = source.readLong();
            return inf;
        }

        public AsyncBeanInfo[] newArray(int size) {
            return new AsyncBeanInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(strMsg);
        dest.writeLong(count);
        dest.writeLong(current);
    }

}
