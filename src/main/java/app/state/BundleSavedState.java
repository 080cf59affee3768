/*
 * A view saved state that carries a map of string keys to Bundles as well as the superclass state.
 * writeToParcel writes the superclass state, then a count, then the keys as a string array and the
 * bundles as a typed array in the same index order. The private parcel constructor reads them back
 * in that order and pairs key i with bundle i. Saving code wraps the super state with the public
 * constructor, fills states, and lets the framework parcel it.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class BundleSavedState extends AbsSavedState {
    /**
     * The class-loader variant passes the loader through to AbsSavedState for reading the
     * superclass state; the plain variant passes null.
     */
    public static final Creator<BundleSavedState> CREATOR = new ClassLoaderCreator<BundleSavedState>(){

        public BundleSavedState createFromParcel(Parcel parcel) {
            return new BundleSavedState(parcel, null);
        }

        public BundleSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new BundleSavedState(parcel, classLoader);
        }

        public BundleSavedState[] newArray(int size) {
            return new BundleSavedState[size];
        }
    };
    public final SimpleArrayMap<String, Bundle> states;

    private BundleSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // The count is read first because readStringArray and readTypedArray fill arrays that must
        // already have the length that was written.
        int count = parcel.readInt();
        String[] keys = new String[count];
        parcel.readStringArray(keys);
        Bundle[] bundles = new Bundle[count];
        parcel.readTypedArray(bundles, Bundle.CREATOR);
        // The map is sized up front for count entries; a repeated key would keep only its last
        // bundle.
        this.states = new SimpleArrayMap<String, Bundle>(count);
        for (int index = 0; index < count; ++index) {
            this.states.put(keys[index], bundles[index]);
        }
    }

    public BundleSavedState(Parcelable parcelable) {
        super(parcelable);
        // Starts with an empty map that the caller fills before the state is parcelled.
        this.states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        int count = this.states.size();
        parcel.writeInt(count);
        String[] keys = new String[count];
        Bundle[] bundles = new Bundle[count];
        // Keys and values are copied at the same index, so their positions match the pairing the
        // reading constructor expects.
        for (int index = 0; index < count; ++index) {
            keys[index] = this.states.keyAt(index);
            bundles[index] = this.states.valueAt(index);
        }
        parcel.writeStringArray(keys);
        // Each bundle is written with flags 0.
        parcel.writeTypedArray(bundles, 0);
    }
}
