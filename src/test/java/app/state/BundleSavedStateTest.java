/*
 * Writes a BundleSavedState with two child bundles and a parent bundle to a Parcel, then reads it
 * back through CREATOR. It checks that every entry and the super state survive.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleSavedStateTest {
    private static Bundle bundle(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }

    @Test
    public void parcelRoundTripKeepsStatesAndParent() {
        BundleSavedState state = new BundleSavedState(bundle("parent", 7));
        state.states.put("first", bundle("a", 1));
        state.states.put("second", bundle("b", 2));
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start so createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0);

        BundleSavedState copy = BundleSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(2, copy.states.size());
        assertEquals(1, copy.states.get("first").getInt("a"));
        assertEquals(2, copy.states.get("second").getInt("b"));
        // The parent state was a Bundle, so the cast holds after the round trip.
        assertEquals(7, ((Bundle) copy.getSuperState()).getInt("parent"));
    }
}
