/*
 * Holds one collection's id, name and file path as final strings and lets the object pass between
 * Android components as a Parcelable. writeToParcel writes id, name and file in that order, and
 * CREATOR reads them back in the same order, so the two must always change together.
 */
package net.braririo.igo.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A collection file known to the database: its row id, its name and the file it was read from.
 */
public class WegoCollection implements Parcelable {
    public static final Parcelable.Creator<WegoCollection> CREATOR = new Parcelable.Creator<WegoCollection>() {
        @Override
        public WegoCollection createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill id, name and file in
            // the order they were written.
            return new WegoCollection(in.readString(), in.readString(), in.readString());
        }

        @Override
        public WegoCollection[] newArray(int size) {
            return new WegoCollection[size];
        }
    };

    public final String id;
    public final String name;
    public final String file;

    public WegoCollection(String id, String name, String file) {
        this.id = id;
        this.name = name;
        this.file = file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(file);
    }
}
