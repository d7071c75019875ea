/*
 * Maps a fixed set of activity constants to integer codes and back. The static block walks every
 * constant in declaration order and stores it in an Android SparseArray under its code, keeping
 * the first constant seen for a code. As a result, fromCode and its alias fromId return null for
 * any code not listed, such as 21.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum ActivityKind {
	Run(0),
	Walk(1),
	Hike(2),
	Cycle(3),
	Swim(4),
	DownhillSki(5),
	Skate(6),
	Row(7),
	Wheelchair(8),
	Car(9),
	Boat(10),
	Sail(11),
	Train(12),
	Plane(13),
	Motorcycle(14),
	MountainCycle(15),
	CrossCountrySki(16),
	NordicWalk(17),
	HorseRide(18),
	Other(19),
	Limit(20),
	None(-1);

   private static final SparseArray typesByCode = new SparseArray();
   private final int code;
   private ActivityKind(int code) {
	   this.code = code;
   }

	static ActivityKind fromCode(int code) {
		return (ActivityKind) typesByCode.get(code);
	}

	int getCode() {
		return this.code;
	}

    static {
        Iterator iterator = EnumSet.allOf(ActivityKind.class).iterator();

        while(iterator.hasNext()) {
            ActivityKind type = (ActivityKind)iterator.next();
            if (typesByCode.get(type.getCode()) == null) {
                typesByCode.put(type.getCode(), type);
            }
        }

    }

    static ActivityKind fromId(int code) {
        return fromCode(code);
    }

    int getId() {
        return getCode();
    }

    String getName() {
        return name();
    }
}
