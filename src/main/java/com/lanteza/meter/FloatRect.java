package com.lanteza.meter;

import android.graphics.RectF;
import android.view.View;

/** A rectangle as an origin (its left and top) and a size. */
final class FloatRect {
    final FloatPoint origin;
    final Dimensions size;

    private FloatRect(float left, float top, float width, float height) {
        origin = FloatPoint.fromDoubles(left, top);
        size = Dimensions.of(width, height);
    }

    static FloatRect create(float left, float top, float width, float height) {
        return new FloatRect(left, top, width, height);
    }

    static FloatRect create(double left, double top, double width, double height) {
        return new FloatRect((float) left, (float) top, (float) width, (float) height);
    }

    static FloatRect fromDoubles(double left, double top, double width, double height) {
        return create(left, top, width, height);
    }

    static FloatRect empty() {
        return new FloatRect(0f, 0f, 0f, 0f);
    }

    /** The rectangle shrunk by dx on the left and right and by dy on the top and bottom. */
    static FloatRect inset(FloatRect rect, float dx, float dy) {
        return create(rect.getLeft() + dx, rect.getTop() + dy, rect.getWidth() - 2f * dx, rect.getHeight() - 2f * dy);
    }

    /** The common part of both, or an empty rectangle when they do not overlap. */
    static FloatRect intersect(FloatRect a, FloatRect b) {
        float left = Math.max(a.getLeft(), b.getLeft());
        float top = Math.max(a.getTop(), b.getTop());
        float right = Math.min(a.getRight(), b.getRight());
        float bottom = Math.min(a.getBottom(), b.getBottom());
        if (right <= left || bottom <= top) {
            return empty();
        }
        return create(left, top, right - left, bottom - top);
    }

    float getLeft() {
        return origin.xValue;
    }

    float getTop() {
        return origin.yValue;
    }

    float getWidth() {
        return size.width;
    }

    float getHeight() {
        return size.height;
    }

    float getRight() {
        return origin.xValue + size.width;
    }

    float getBottom() {
        return origin.yValue + size.height;
    }

    float getCenterX() {
        return origin.xValue + size.width / 2f;
    }

    float getCenterY() {
        return origin.yValue + size.height / 2f;
    }

    boolean isEmpty() {
        return !(size.width > 0f) || !(size.height > 0f);
    }

    boolean isZero() {
        return size.width == 0f && size.height == 0f;
    }

    /** A negative or undefined extent, as left by bounds that were never set from data. */
    boolean isInvalid() {
        return Float.isNaN(origin.xValue) || Float.isNaN(origin.yValue) || !(size.width >= 0f) || !(size.height >= 0f);
    }

    RectF toRectF() {
        return new RectF(getLeft(), getTop(), getRight(), getBottom());
    }

    void layoutView(View view) {
        view.layout(Math.round(getLeft()), Math.round(getTop()), Math.round(getRight()), Math.round(getBottom()));
    }
}
