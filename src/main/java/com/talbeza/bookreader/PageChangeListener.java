/*
 * Defines the callback that receives changes of the displayed page range, together with the event
 * value passed to it. Events can be built only inside this package because the event constructor
 * is package-private, and listeners read them through getters.
 */
package com.talbeza.bookreader;

import java.util.EventListener;

/**
 * 表示ページ変更(表示ページ範囲の変更)を監視するリスナーです。
 */
public interface PageChangeListener extends EventListener {

    void onPageChanged(PageChangeEvent e);

    class PageChangeEvent {
        private final int oldPageNumber;
        private final int newPageNumber;
        private final int stayTime;
        private final boolean containsFirstPage;
        private final boolean containsLastPage;
        /**
         * stayTime and fromUser have no getters, so outside code can see them only through
         * toString.
         */
        private final boolean fromUser;

        /**
         * Every field is final and set once here, so an event cannot change after a listener
         * receives it.
         */
        PageChangeEvent(int oldPageNumber, int newPageNumber, int stayTime, boolean containsFirstPage, boolean containsLastPage, boolean fromUser) {
            this.oldPageNumber = oldPageNumber;
            this.newPageNumber = newPageNumber;
            this.stayTime = stayTime;
            this.containsFirstPage = containsFirstPage;
            this.containsLastPage = containsLastPage;
            this.fromUser = fromUser;
        }

        public boolean isContainsFirstPage() {
            return containsFirstPage;
        }

        public boolean isContainsLastPage() {
            return containsLastPage;
        }

        public int getNewPageNumber() {
            return newPageNumber;
        }

        public int getOldPageNumber() {
            return oldPageNumber;
        }

        @Override
        public String toString() {
            return "PageChangeEvent(oldPageNumber=" + this.oldPageNumber + ", newPageNumber=" + this.newPageNumber + ", stayTime=" + this.stayTime + ", containsFirstPage=" + this.containsFirstPage + ", containsLastPage=" + this.containsLastPage + ", isFromUser=" + this.fromUser + ")";
        }
    }

}
