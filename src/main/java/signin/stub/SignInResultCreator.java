/*
 * Rebuilds a zag from a safe-parcel. It reads the object header to find the end position, walks
 * the fields up to that position, and builds the zag from the string list in field 1 and the
 * string in field 2.
 */
package signin.stub;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int lineIndex = SafeParcelReader.validateObjectHeader(parcel);
        String version = null;
        ArrayList<String> permissionList = null;
        // Fields may arrive in any order and unknown ids are skipped; a field that never arrives
        // stays null and is passed to zag as null.
        while (parcel.dataPosition() < lineIndex) {
            int fieldId = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(fieldId)) {

                case 1:
                    permissionList = SafeParcelReader.createStringList(parcel, fieldId);
                    break;
                case 2:
                    version = SafeParcelReader.createString(parcel, fieldId);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, fieldId);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, lineIndex);
        return new zag(permissionList, version);
    }

    @Override
    public final Object[] newArray(int signalStrength) {
        // Returns an empty zag array of the requested length, as Parcelable.Creator requires.
        return new zag[signalStrength];
    }
}
