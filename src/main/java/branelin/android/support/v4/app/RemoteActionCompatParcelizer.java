package branelin.android.support.v4.app;

import branelin.androidx.core.app.RemoteActionCompat;
import branelin.androidx.versionedparcelable.VersionedParcel;

/**
 * Static read and write forward unchanged to the parent implementation, so both class names give
 * identical results.
 */
public final class RemoteActionCompatParcelizer extends branelin.androidx.core.app.RemoteActionCompatParcelizer {
    public static RemoteActionCompat read(VersionedParcel parcel) {
        return branelin.androidx.core.app.RemoteActionCompatParcelizer.read(parcel);
    }

    public static void write(RemoteActionCompat obj, VersionedParcel parcel) {
        branelin.androidx.core.app.RemoteActionCompatParcelizer.write(obj, parcel);
    }
}
