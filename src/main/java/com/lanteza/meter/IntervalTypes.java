/*
 * Lists the meter types usable for intervals, sorted by their localized labels. getSortedTypes
 * collects every type whose id lies between the default type's id and the step type's id,
 * inclusive. It sorts them with LabelComparator, which compares the labels from getLabel using the
 * app's collator.
 */
package com.lanteza.meter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

abstract class IntervalTypes
{
    static ArrayList getSortedTypes()
    {
        ArrayList types = new ArrayList();
        // Both ends of the id range are included.
        for (int t = MeterType.defaultType().getId(); t <= MeterType.stepType().getId(); t++)
        {
            types.add(MeterType.fromId(t));
        }

        Collections.sort(types, new IntervalTypes.LabelComparator());

        return types;
    }

    static String getLabel(MeterType type)
    {
        String label = null;

        // Types without a case here get a null label.
        switch (type)
        {
            case HeartRate:
                label = AppUtils.getString("IntervalHeartRate");
                break;
            case CycleCadence:
                label = AppUtils.getString("IntervalCycleCadence");
                break;
            case StepCadence:
                label = AppUtils.getString("IntervalStepCadence");
                break;
            case Speed:
                label = AppUtils.getString("IntervalSpeed");
                break;
            case Pace:
                label = AppUtils.getString("IntervalPace");
                break;
            case Power:
                label = AppUtils.getString("IntervalPower");
                break;
        }

        return label;
    }

    private static final class LabelComparator implements Comparator
    {
        /**
         * The field is static, so each new comparator replaces the collator used by every
         * instance.
         */
        private static Collator collator;

        LabelComparator()
        {
            collator = AppUtils.getCollator();
        }

        public int compareLabels(MeterType firstObject, MeterType secondObject)
        {
            String firstLabel = getLabel(firstObject);
            String secondLabel = getLabel(secondObject);

            // The collator orders labels by the language's rules rather than by raw character
            // codes.
            return collator.compare(firstLabel, secondLabel);
        }

        @Override
        public int compare(Object firstObject, Object secondObject)
        {
            // Elements must be MeterType, or the cast fails.
            return compareLabels((MeterType)firstObject, (MeterType)secondObject);
        }
    }
}
