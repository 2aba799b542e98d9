/*
 * Declares an empty package-private class with no members.
 */
package com.meldetec.rutando.jg.news;

class NewsPlaceholder {

}
