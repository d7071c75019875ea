/*
 * Grade control contract: a client registers or removes a GradeListener to be pushed GradeState
 * updates, or polls getGradeState. Each state carries resistance, grade and a timestamp.
 */
package app.capability;

import app.units.Speed;
import app.time.TimeUtils;

public interface GradeControl extends SensorMessages {
    TimeUtils DEFAULT_GRADE = TimeUtils.of(3.0);
    public interface GradeState extends Timestamped {

        Speed getResistance();

        double getGrade();

    }

    public interface GradeListener {

        void onGradeUpdate(GradeState state);

    }

    void setGradeListener(GradeListener gradeListener);

    void removeGradeListener(GradeListener gradeListener);

    GradeState getGradeState();

}
