package com.ralrevio.crux.fit;

/**
 * What a FIT CoursePoint message gives; CruxFitCoursePointMesg reads it from the native message.
 */
public interface ICruxFitCoursePointMesg {

    int getCoursePointTypeCode();

    Float getDistance();

    String getName();

    Integer getPositionLat();

    Integer getPositionLong();
}
