/*
 * Key fixed at construction to one page index.
 */
package com.lanteza.meter;

final class PageKey extends BaseKey {


     private final int index;


    PageKey(int pageIndex) {

        this.index = pageIndex;
    }
}
